// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveFaceContourFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceContourFilter {}
