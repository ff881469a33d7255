// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveHairDyeFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveHairDyeFilter extends ImageFilter {
    public static class HairDyeData {
    }
}
