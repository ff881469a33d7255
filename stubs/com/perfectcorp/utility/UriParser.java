// Stand-in for the maker's com.perfectcorp.utility.UriParser: splits an app link such as
// ymk://action/trysku?BackTarget=... into its host, action (first path segment), the id (that
// segment when it is a number) and back target.
package com.perfectcorp.utility;

import android.net.Uri;

import java.util.List;

public final class UriParser {

    public static final class UriInfo {
        public String scheme;
        public String host;
        public String action;
        public String backTarget;
        public Long id;
    }

    private UriParser() {
    }

    public static UriInfo parse(Uri uri) {
        UriInfo info = new UriInfo();
        info.scheme = uri.getScheme();
        info.host = uri.getHost() == null ? "" : uri.getHost();
        List<String> segments = uri.getPathSegments();
        info.action = segments.isEmpty() ? "" : segments.get(0);
        try {
            info.id = Long.valueOf(info.action);
        } catch (NumberFormatException e) {
            info.id = null;
        }
        if (uri.isHierarchical()) {
            String back = uri.getQueryParameter("BackTarget");
            info.backTarget = back != null ? back : uri.getQueryParameter("backTarget");
        }
        return info;
    }
}
