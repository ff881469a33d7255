// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveBlushFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveBlushFilter {}
