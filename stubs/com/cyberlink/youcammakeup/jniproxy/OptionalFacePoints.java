// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.OptionalFacePoints: the points of the feature points a face may lack,
// read by the engine's own getter names b(), c() ... as the app calls them.
package com.cyberlink.youcammakeup.jniproxy;

public class OptionalFacePoints {
    private final FeaturePoint[] points;

    public OptionalFacePoints() {
        points = FeaturePoint.copyOf(null, 6);
    }

    public OptionalFacePoints(OptionalFacePoints other) {
        points = FeaturePoint.copyOf(other.points, 6);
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

    public FeaturePoint g() {
        return points[5];
    }
}
