// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.OptionalFacePoints: the feature points a face may lack.
package com.cyberlink.youcammakeup.jniproxy;

public class OptionalFacePoints extends FeaturePointSet {
    public OptionalFacePoints() {
        super(6);
    }

    public OptionalFacePoints(OptionalFacePoints other) {
        super(other, 6);
    }

    public FeaturePoint g() {
        return point(5);
    }
}
