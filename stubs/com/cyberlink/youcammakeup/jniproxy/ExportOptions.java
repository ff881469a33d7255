// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.ExportOptions: JPEG quality
// and orientation of an export.
package com.cyberlink.youcammakeup.jniproxy;

public class ExportOptions {
    private final int quality;
    private final UIImageOrientation orientation;

    public ExportOptions(int quality, UIImageOrientation orientation) {
        this.quality = quality;
        this.orientation = orientation;
    }

    public int getQuality() {
        return quality;
    }

    public UIImageOrientation getOrientation() {
        return orientation;
    }

    public UIImageFormat getFormat() {
        return UIImageFormat.FORMAT_JPEG;
    }
}
