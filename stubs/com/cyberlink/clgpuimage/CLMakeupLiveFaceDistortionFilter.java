// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveFaceDistortionFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceDistortionFilter extends ImageFilter {
    public static class LiveFaceDistortionMetadata {
    }
}
