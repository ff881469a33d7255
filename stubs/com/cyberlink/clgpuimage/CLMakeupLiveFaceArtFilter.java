// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveFaceArtFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceArtFilter {}
