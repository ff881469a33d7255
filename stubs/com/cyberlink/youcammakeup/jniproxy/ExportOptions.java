// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.ExportOptions: JPEG quality
// and orientation of an export.
package com.cyberlink.youcammakeup.jniproxy;

public class ExportOptions {
    public final int quality;
    public final UIImageOrientation orientation;

    public ExportOptions(int quality, UIImageOrientation orientation) {
        this.quality = quality;
        this.orientation = orientation;
    }
}
