// Stand-in for the maker's com.pf.pfcamera.size.PreviewSize: a camera preview size value.
package com.pf.pfcamera.size;

public final class PreviewSize {
    public final int width;
    public final int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
