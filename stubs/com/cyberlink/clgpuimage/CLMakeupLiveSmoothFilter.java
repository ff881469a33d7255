// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveSmoothFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveSmoothFilter extends ImageFilter {
    public static class LiveSmoothMetadata {
    }
}
