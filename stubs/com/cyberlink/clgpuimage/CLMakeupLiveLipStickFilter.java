// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveLipStickFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveLipStickFilter extends ImageFilter {
    public static class LipstickData {
    }
}
