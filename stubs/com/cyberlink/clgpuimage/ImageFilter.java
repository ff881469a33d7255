// Stand-in for the maker's com.cyberlink.clgpuimage.ImageFilter: a GPU image filter. Nothing is
// drawn; the filter keeps its output size.
package com.cyberlink.clgpuimage;

public class ImageFilter {
    private int outputWidth;
    private int outputHeight;

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }
}
