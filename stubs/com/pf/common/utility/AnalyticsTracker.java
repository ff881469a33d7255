// Stand-in for the maker's com.pf.common.utility.AnalyticsTracker (an outside analytics service): events and
// feature codes are logged.
package com.pf.common.utility;

import android.os.Bundle;

public final class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void logEvent(String event) {
        Log.info("AnalyticsTracker", "event " + event);
    }

    public void logEvent(String event, Bundle params) {
        Log.info("AnalyticsTracker", "event " + event + " " + params);
    }

    public void logFeature(String code) {
        Log.info("AnalyticsTracker", "feature " + code);
    }
}
