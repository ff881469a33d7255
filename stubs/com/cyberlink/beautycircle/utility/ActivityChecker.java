// Stand-in for the maker's com.cyberlink.beautycircle.utility.ActivityChecker.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;

public final class ActivityChecker {

    private ActivityChecker() {
    }

    /** Whether the activity is there and neither finishing nor destroyed. */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
