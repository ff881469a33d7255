// Stand-in for the maker's video-call capturer, com.cyberlink.clrtc.PFRTCVideoCapturer. Video calls
// are not rebuilt here, so a capture format offered for a stream goes nowhere.
package com.cyberlink.clrtc;

public final class PFRTCVideoCapturer {

    private PFRTCVideoCapturer() {
    }

    /** Offers a capture format (size, frame rate, image format) for the stream with the handle. */
    public static void nativeAddSupportedCaptureFormat(long handle, int width, int height, int frameRate, int imageFormat) {
    }
}
