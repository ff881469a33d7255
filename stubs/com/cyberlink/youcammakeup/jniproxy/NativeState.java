// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.NativeState: the engine's
// state of one face (eye and brow anchors), kept by the engine; its anchor points
// are the point set's b()..e().
package com.cyberlink.youcammakeup.jniproxy;

public class NativeState extends FeaturePointSet {
    public NativeState() {
        super(4);
    }

    public NativeState(NativeState other) {
        super(other, 4);
    }
}
