// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveFaceReshapeFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceReshapeFilter extends ImageFilter {
    public static class LiveFaceReshapeMetadata {
    }
}
