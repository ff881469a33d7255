// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.NosePoints: the points of the nose.
package com.cyberlink.youcammakeup.jniproxy;

public class NosePoints extends FeaturePointSet {
    public NosePoints() {
        super(1);
    }

    public NosePoints(NosePoints other) {
        super(other, 1);
    }
}
