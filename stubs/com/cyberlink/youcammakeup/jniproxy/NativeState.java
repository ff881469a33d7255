// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.NativeState: the engine's
// state of one face (eye and brow anchors), kept by the engine; its anchor points are read by the
// engine's own getter names b()..e() as the app calls them.
package com.cyberlink.youcammakeup.jniproxy;

public class NativeState {
    private final FeaturePoint[] points;

    public NativeState() {
        points = FeaturePoint.copyOf(null, 4);
    }

    /** A copy of the other state. */
    public NativeState(NativeState other) {
        points = FeaturePoint.copyOf(other.points, 4);
    }

    public FeaturePoint b() {
        return points[0];
    }

    public FeaturePoint c() {
        return points[1];
    }

    public FeaturePoint d() {
        return points[2];
    }

    public FeaturePoint e() {
        return points[3];
    }
}
