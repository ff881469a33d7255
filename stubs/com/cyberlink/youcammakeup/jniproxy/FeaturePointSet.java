// Stand-in for the native engine's point sets (EyePoints, LipPoints, OptionalFacePoints, SkinPoints,
// BrowPoints, HeadPoints, NosePoints, HairPoints, NativeState):
// a fixed number of feature points, read by the engine's own getter names b(), c() ... as the app calls them.
package com.cyberlink.youcammakeup.jniproxy;

public abstract class FeaturePointSet {
    private final FeaturePoint[] points;

    protected FeaturePointSet(int count) {
        points = FeaturePoint.copyOf(null, count);
    }

    /** A copy of source's count points. */
    protected FeaturePointSet(FeaturePointSet source, int count) {
        points = FeaturePoint.copyOf(source.points, count);
    }

    protected FeaturePoint point(int index) {
        return points[index];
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
