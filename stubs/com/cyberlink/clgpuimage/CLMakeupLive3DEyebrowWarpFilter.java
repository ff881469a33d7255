// Stand-in for com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowWarpFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DEyebrowWarpFilter {}
