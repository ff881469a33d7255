// Stand-in for the maker's native engine enum com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode.
package com.cyberlink.youcammakeup.jniproxy;

public enum ShadeFinderMode {
    SHADE_FINDER_WITHOUT_CALIBRATION_V4
}
