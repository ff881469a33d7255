// Stand-in for the maker's com.pf.common.utility.UrlDecoder: turns file uris into content uris that other apps may read,
// and decodes the %-escapes of URL strings.
package com.pf.common.utility;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;

public final class UrlDecoder {
    private UrlDecoder() {
    }

    /** A content uri for a file uri or path; other uris as they are. */
    public static Uri decode(Uri uri) {
        if (uri == null || uri.getScheme() != null && !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri;
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(com.pf.common.AppContext.getContext().getPackageName() + ".fileprovider")
                .path(new File(uri.getPath()).getAbsolutePath()).build();
    }

    /** A URL with its %-escapes decoded (UTF-8); null stays null. */
    public static String decode(String url) {
        try {
            return url == null ? null : java.net.URLDecoder.decode(url, "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            return url;
        }
    }

    public static Uri toStreamUri(Uri uri) {
        return decode(uri);
    }
}
