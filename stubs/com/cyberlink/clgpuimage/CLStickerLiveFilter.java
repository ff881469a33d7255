// Stand-in for com.cyberlink.clgpuimage.CLStickerLiveFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLStickerLiveFilter {}
