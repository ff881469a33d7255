// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveEyeFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveEyeFilter {}
