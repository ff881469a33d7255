// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.LipPoints: the points of the lips,
// read by the engine's own getter names b(), c() ... as the app calls them.
package com.cyberlink.youcammakeup.jniproxy;

public class LipPoints {
    private final FeaturePoint[] points;

    public LipPoints() {
        points = FeaturePoint.copyOf(null, 5);
    }

    public LipPoints(LipPoints other) {
        points = FeaturePoint.copyOf(other.points, 5);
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

    public FeaturePoint f() {
        return points[4];
    }
}
