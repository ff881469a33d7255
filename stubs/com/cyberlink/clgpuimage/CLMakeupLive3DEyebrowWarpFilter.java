// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowWarpFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DEyebrowWarpFilter extends ImageFilter {
    public static class LiveEyebrowWarp3DMetadata {
    }
}
