// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveHairDyeFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveHairDyeFilter {}
