// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.HairPoints: the points of the hair line.
package com.cyberlink.youcammakeup.jniproxy;

public class HairPoints extends FeaturePointSet {
    public HairPoints() {
        super(3);
    }

    public HairPoints(HairPoints other) {
        super(other, 3);
    }
}
