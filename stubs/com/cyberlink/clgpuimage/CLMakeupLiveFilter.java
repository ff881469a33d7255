// Stand-in for the maker's com.cyberlink.clgpuimage.CLMakeupLiveFilter: the live makeup GPU filter.
// Nothing is drawn; the filter keeps the frame size it is given.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFilter extends ImageFilter {
    private int frameWidth;
    private int frameHeight;

    public static class LiveFrameInformation {
    }

    public static class LiveDynamicRangeMetadata {
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }
}
