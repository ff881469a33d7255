// Stand-in for the maker's native engine enum com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode.
package com.cyberlink.youcammakeup.jniproxy;

public enum UIImageCodecErrorCode {
    UIIMGCODEC_NOERROR, UIIMGCODEC_FILE_NOT_FOUND, UIIMGCODEC_DISK_FULL
}
