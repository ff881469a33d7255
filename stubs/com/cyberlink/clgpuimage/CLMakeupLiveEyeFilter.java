// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveEyeFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveEyeFilter extends ImageFilter {
    public static class LiveEyeMakeupMetadata {
    }
}
