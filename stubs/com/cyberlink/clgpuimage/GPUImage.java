// Stand-in for the maker's com.cyberlink.clgpuimage.GPUImage: holds the filter and scale type of a
// GL view. Nothing is drawn; tasks queued for the draw thread run at once.
package com.cyberlink.clgpuimage;

public class GPUImage {
    public enum ScaleType {
        CENTER_INSIDE_CAMERA_YUV_BUFFER, CENTER_CROP_CAMERA_YUV_BUFFER, FIT_XY_CAMERA_YUV_BUFFER
    }

    /** The size of the frames drawn. */
    public static final class ScaleInfo {
        int frameWidth;
        int frameHeight;

        public int getFrameWidth() {
            return frameWidth;
        }

        public int getFrameHeight() {
            return frameHeight;
        }
    }

    private final ScaleInfo scaleInfo = new ScaleInfo();
    private ScaleType scaleType = ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER;
    private ImageFilter filter;

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ScaleInfo getScaleInfo() {
        return scaleInfo;
    }

    public ImageFilter getFilter() {
        return filter;
    }

    public void setFilter(ImageFilter filter) {
        this.filter = filter;
        if (filter != null && scaleInfo.frameWidth > 0) {
            filter.onOutputSizeChanged(scaleInfo.frameWidth, scaleInfo.frameHeight);
        }
    }

    /** The GL surface's size: frames are drawn at it, and the filter is told. */
    public void setOutputSize(int width, int height) {
        scaleInfo.frameWidth = width;
        scaleInfo.frameHeight = height;
        if (filter != null) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    public void runOnDraw(Runnable runnable) {
        runnable.run();
    }
}
