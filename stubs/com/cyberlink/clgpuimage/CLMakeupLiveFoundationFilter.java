// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveFoundationFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFoundationFilter extends ImageFilter {
    public static class LiveFoundationData {
    }
}
