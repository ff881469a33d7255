// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveEyeContactFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveEyeContactFilter extends ImageFilter {
    public static class LiveEyeContactMetadata {
    }
}
