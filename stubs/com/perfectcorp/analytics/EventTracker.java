// Stand-in for the maker's com.perfectcorp.analytics.EventTracker: logs an analytics event through
// UMA.
package com.perfectcorp.analytics;

import com.cyberlink.uma.UMA;

import java.util.Map;

public final class EventTracker {

    private EventTracker() {
    }

    public static void logEvent(String name, Map<String, String> params) {
        UMA.logEvent(name, params);
    }
}
