// Stand-in for the maker's com.pf.common.utility.UserActivityMonitor: when the user last touched an active screen.
package com.pf.common.utility;

import android.app.Activity;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class UserActivityMonitor {
    private static final Set<Activity> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());
    private static long lastInteraction = SystemClock.elapsedRealtime();

    private UserActivityMonitor() {
    }

    public static synchronized void setActive(Activity activity, boolean active) {
        if (active) {
            ACTIVE.add(activity);
            lastInteraction = SystemClock.elapsedRealtime();
        } else {
            ACTIVE.remove(activity);
        }
    }

    public static synchronized void onUserInteraction(Activity activity) {
        if (ACTIVE.contains(activity)) {
            lastInteraction = SystemClock.elapsedRealtime();
        }
    }
}
