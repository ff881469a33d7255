// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveFoundationFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFoundationFilter {}
