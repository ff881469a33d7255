// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.NosePoints: the points of the nose,
// read by the engine's own getter names b(), c() ... as the app calls them.
package com.cyberlink.youcammakeup.jniproxy;

public class NosePoints {
    private final FeaturePoint[] points;

    public NosePoints() {
        points = FeaturePoint.copyOf(null, 1);
    }

    public NosePoints(NosePoints other) {
        points = FeaturePoint.copyOf(other.points, 1);
    }

    public FeaturePoint b() {
        return points[0];
    }
}
