// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.SkinPoints: the points of the skin (face outline and cheeks).
package com.cyberlink.youcammakeup.jniproxy;

public class SkinPoints extends FeaturePointSet {
    public SkinPoints() {
        super(16);
    }

    public SkinPoints(SkinPoints other) {
        super(other, 16);
    }

    public FeaturePoint g() {
        return point(5);
    }

    public FeaturePoint h() {
        return point(6);
    }

    public FeaturePoint i() {
        return point(7);
    }

    public FeaturePoint j() {
        return point(8);
    }

    public FeaturePoint k() {
        return point(9);
    }

    public FeaturePoint l() {
        return point(10);
    }

    public FeaturePoint m() {
        return point(11);
    }

    public FeaturePoint n() {
        return point(12);
    }

    public FeaturePoint o() {
        return point(13);
    }

    public FeaturePoint p() {
        return point(14);
    }

    public FeaturePoint q() {
        return point(15);
    }
}
