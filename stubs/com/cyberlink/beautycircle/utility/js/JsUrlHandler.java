// Stand-in for the maker's com.cyberlink.beautycircle.utility.js.JsUrlHandler: takes the links that
// a web page opens under one scheme and host (any host when none is given) and handles them.
package com.cyberlink.beautycircle.utility.js;

import android.net.Uri;

public abstract class JsUrlHandler {

    private final String scheme;
    private final String host;

    protected JsUrlHandler(String scheme, String host) {
        this.scheme = scheme;
        this.host = host;
    }

    /** Handles the link when it is this handler's; true when handled. */
    public boolean handle(Uri uri) {
        if (uri == null || !scheme.equalsIgnoreCase(uri.getScheme())
                || (host != null && !host.equalsIgnoreCase(uri.getHost()))) {
            return false;
        }
        onHandle(uri);
        return true;
    }

    protected abstract void onHandle(Uri uri);
}
