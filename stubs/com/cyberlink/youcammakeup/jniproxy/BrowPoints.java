// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.BrowPoints: the points of one brow,
// read by the engine's own getter names b(), c() ... as the app calls them.
package com.cyberlink.youcammakeup.jniproxy;

public class BrowPoints {
    private final FeaturePoint[] points;

    public BrowPoints() {
        points = FeaturePoint.copyOf(null, 2);
    }

    public BrowPoints(BrowPoints other) {
        points = FeaturePoint.copyOf(other.points, 2);
    }

    public FeaturePoint b() {
        return points[0];
    }

    public FeaturePoint c() {
        return points[1];
    }
}
