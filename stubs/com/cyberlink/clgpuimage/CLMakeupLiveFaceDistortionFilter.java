// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveFaceDistortionFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceDistortionFilter {}
