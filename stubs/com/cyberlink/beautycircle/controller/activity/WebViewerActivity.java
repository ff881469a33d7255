// Stand-in for the maker's community web viewer, com.cyberlink.beautycircle.controller.activity
// .WebViewerActivity: only its cache folder is used by the app.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Context;

import java.io.File;

public final class WebViewerActivity {

    private WebViewerActivity() {
    }

    /** The web pages' cache folder in the app's cache. */
    public static File getAppCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "webview");
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}
