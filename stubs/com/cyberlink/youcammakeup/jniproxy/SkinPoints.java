// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.SkinPoints: the points of the skin (face outline and cheeks),
// read by the engine's own getter names b(), c() ... as the app calls them.
package com.cyberlink.youcammakeup.jniproxy;

public class SkinPoints {
    private final FeaturePoint[] points;

    public SkinPoints() {
        points = FeaturePoint.copyOf(null, 16);
    }

    public SkinPoints(SkinPoints other) {
        points = FeaturePoint.copyOf(other.points, 16);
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

    public FeaturePoint h() {
        return points[6];
    }

    public FeaturePoint i() {
        return points[7];
    }

    public FeaturePoint j() {
        return points[8];
    }

    public FeaturePoint k() {
        return points[9];
    }

    public FeaturePoint l() {
        return points[10];
    }

    public FeaturePoint m() {
        return points[11];
    }

    public FeaturePoint n() {
        return points[12];
    }

    public FeaturePoint o() {
        return points[13];
    }

    public FeaturePoint p() {
        return points[14];
    }

    public FeaturePoint q() {
        return points[15];
    }
}
