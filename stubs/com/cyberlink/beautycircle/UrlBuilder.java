// Stand-in for the maker's com.cyberlink.beautycircle.UrlBuilder: makes the address of a web page,
// adding a parameter when one is given.
package com.cyberlink.beautycircle;

import android.net.Uri;

public final class UrlBuilder {

    private UrlBuilder() {
    }

    public static String build(String url, Uri source, String key, String value) {
        if (url == null || key == null || value == null) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }
}
