// Stand-in for the maker's com.pf.common.utility.UrlUtils: url encoding and finding a url in text.
package com.pf.common.utility;

import android.net.Uri;
import android.util.Patterns;

import java.util.regex.Matcher;

public final class UrlUtils {
    private UrlUtils() {
    }

    public static String encode(String text) {
        return Uri.encode(text);
    }

    /** The first web url in the text, or null. */
    public static String extractUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }
}
