// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveSmoothFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveSmoothFilter {}
