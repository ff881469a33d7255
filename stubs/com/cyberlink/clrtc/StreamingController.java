// Stand-in for the maker's video-call library type com.cyberlink.clrtc.StreamingController: what a
// video call asks of the app's camera stream.
package com.cyberlink.clrtc;

import org.webrtc.MediaCodecPfVideoEncoder;

public interface StreamingController {
    long getNativeHandle();

    MediaCodecPfVideoEncoder getEncoder();

    void changeCaptureFormat(int width, int height, int frameRate);

    void dispose();
}
