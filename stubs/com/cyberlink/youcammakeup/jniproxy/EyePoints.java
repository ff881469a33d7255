// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.EyePoints: the points of one eye.
package com.cyberlink.youcammakeup.jniproxy;

public class EyePoints extends FeaturePointSet {
    public EyePoints() {
        super(5);
    }

    public EyePoints(EyePoints other) {
        super(other, 5);
    }
}
