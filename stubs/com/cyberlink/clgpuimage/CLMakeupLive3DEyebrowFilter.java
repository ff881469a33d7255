// Stand-in for com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DEyebrowFilter {}
