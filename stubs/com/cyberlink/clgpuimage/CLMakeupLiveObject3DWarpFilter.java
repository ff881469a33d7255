// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveObject3DWarpFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveObject3DWarpFilter {}
