// Stand-in for the maker's GPU filter com.cyberlink.clgpuimage.CLMakeupLiveBlushFilter: only the per-frame
// metadata type that the live makeup parameters hold.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveBlushFilter extends ImageFilter {
    public static class LiveBlushMakeupdata {
    }
}
