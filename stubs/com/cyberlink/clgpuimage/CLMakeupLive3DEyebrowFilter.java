// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DEyebrowFilter extends ImageFilter {
    public static class LiveEyebrow3DMetadata {
    }
}
