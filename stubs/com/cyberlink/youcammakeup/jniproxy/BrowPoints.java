// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.BrowPoints: the points of one brow.
package com.cyberlink.youcammakeup.jniproxy;

public class BrowPoints extends FeaturePointSet {
    public BrowPoints() {
        super(2);
    }

    public BrowPoints(BrowPoints other) {
        super(other, 2);
    }
}
