// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveObject3DWarpFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveObject3DWarpFilter extends ImageFilter {
    public static class LiveObject3DWarpMetadata {
    }
}
