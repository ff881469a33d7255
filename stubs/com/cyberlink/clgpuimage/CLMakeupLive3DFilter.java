// Stand-in for com.cyberlink.clgpuimage.CLMakeupLive3DFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DFilter {}
