// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLStickerLiveFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLStickerLiveFilter extends ImageFilter {
    public static class StickerData {
    }
}
