// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.HeadPoints: the points of the head,
// read by the engine's own getter names b(), c() ... as the app calls them.
package com.cyberlink.youcammakeup.jniproxy;

public class HeadPoints {
    private final FeaturePoint[] points;

    public HeadPoints() {
        points = FeaturePoint.copyOf(null, 2);
    }

    public HeadPoints(HeadPoints other) {
        points = FeaturePoint.copyOf(other.points, 2);
    }

    public FeaturePoint b() {
        return points[0];
    }

    public FeaturePoint c() {
        return points[1];
    }
}
