// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.HairPoints: the points of the hair line,
// read by the engine's own getter names b(), c() ... as the app calls them.
package com.cyberlink.youcammakeup.jniproxy;

public class HairPoints {
    private final FeaturePoint[] points;

    public HairPoints() {
        points = FeaturePoint.copyOf(null, 3);
    }

    public HairPoints(HairPoints other) {
        points = FeaturePoint.copyOf(other.points, 3);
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
}
