// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveFaceContourFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceContourFilter extends ImageFilter {
    public static class LiveFaceContourMetadata {
    }
}
