// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.LipPoints: the points of the lips.
package com.cyberlink.youcammakeup.jniproxy;

public class LipPoints extends FeaturePointSet {
    public LipPoints() {
        super(5);
    }

    public LipPoints(LipPoints other) {
        super(other, 5);
    }
}
