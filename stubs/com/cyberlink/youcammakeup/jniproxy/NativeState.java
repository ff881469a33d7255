// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.NativeState: the engine's
// state of one face (eye and brow anchors), kept by the engine.
package com.cyberlink.youcammakeup.jniproxy;

public class NativeState {
    public NativeState() {
    }

    /** A copy of the other state. */
    public NativeState(NativeState other) {
    }
}
