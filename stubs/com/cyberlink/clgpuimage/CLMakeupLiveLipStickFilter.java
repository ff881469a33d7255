// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveLipStickFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveLipStickFilter {}
