// Stand-in for the maker's com.cyberlink.clgpuimage.ImageProcessor: the frame and callback types
// of its off-screen frame processing.
package com.cyberlink.clgpuimage;

public class ImageProcessor {
    /** A processed frame. */
    public static class Frame {
    }

    public interface FrameCallback<T extends Frame> {
        void onProcessed(T frame);

        void onDiscarded(T frame);
    }

    /** Receives frames drawn to a surface. */
    public interface SurfaceCallback<T> {
    }
}
