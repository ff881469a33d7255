// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.FaceAlignData: a face's
// feature points as the engine aligned them (the points themselves are the engine's).
package com.cyberlink.youcammakeup.jniproxy;

public class FaceAlignData {
    public FaceAlignData() {
    }

    public FaceAlignData(FaceAlignData other) {
    }
}
