// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.HeadPoints: the points of the head.
package com.cyberlink.youcammakeup.jniproxy;

public class HeadPoints extends FeaturePointSet {
    public HeadPoints() {
        super(2);
    }

    public HeadPoints(HeadPoints other) {
        super(other, 2);
    }
}
