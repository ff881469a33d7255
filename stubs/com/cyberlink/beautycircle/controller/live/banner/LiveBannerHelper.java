// Stand-in for the maker's com.cyberlink.beautycircle.controller.live.banner.LiveBannerHelper: makes
// a banner that plays a live show. No live show can be had here, so none is made (the caller falls
// back to its plain banner) and no fragment is live.
package com.cyberlink.beautycircle.controller.live.banner;

import android.net.Uri;
import android.support.v4.app.Fragment;

public final class LiveBannerHelper {

    private LiveBannerHelper() {
    }

    public static Fragment create(Uri cover, String linkUrl, boolean autoPlay) {
        return null;
    }

    /** The live show's id; 0 when there is none. */
    public static Long getLiveId(Fragment fragment) {
        return 0L;
    }

    public static boolean isLive(Fragment fragment) {
        return false;
    }
}
