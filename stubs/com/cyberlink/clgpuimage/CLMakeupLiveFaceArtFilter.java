// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveFaceArtFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceArtFilter extends ImageFilter {
    public static class LiveFaceArtMetadata {
    }
}
