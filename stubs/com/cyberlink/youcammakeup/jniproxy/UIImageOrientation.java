// Stand-in for the maker's native engine enum com.cyberlink.youcammakeup.jniproxy.UIImageOrientation.
package com.cyberlink.youcammakeup.jniproxy;

public enum UIImageOrientation {
    ImageRotate0, ImageRotate90, ImageRotate180, ImageRotate270
}
