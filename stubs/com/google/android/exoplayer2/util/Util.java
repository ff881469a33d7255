// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.util.Util (not served): the SDK level and the stream
// type of a media file name.
package com.google.android.exoplayer2.util;

import android.os.Build;

import java.util.Locale;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    /** The stream type of the file name: 0 DASH, 1 Smooth Streaming, 2 HLS, 3 other (ExoPlayer's C.TYPE_*). */
    public static int inferContentType(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return 0;
        } else if (name.endsWith(".m3u8")) {
            return 2;
        } else if (name.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) {
            return 1;
        }
        return 3;
    }
}
