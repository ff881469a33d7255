// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLive3DFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DFilter extends ImageFilter {
    public static class LiveObject3DMetadata {
    }
}
