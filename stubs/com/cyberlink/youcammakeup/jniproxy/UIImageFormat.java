// Stand-in for the maker's native engine enum com.cyberlink.youcammakeup.jniproxy.UIImageFormat.
package com.cyberlink.youcammakeup.jniproxy;

public enum UIImageFormat {
    FORMAT_JPEG
}
