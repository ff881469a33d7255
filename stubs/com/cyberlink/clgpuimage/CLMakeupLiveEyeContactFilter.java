// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveEyeContactFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveEyeContactFilter {}
