// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.BrowserLoadEvent: made, it
// logs how long a browser page took to reach a state, through UMA.
package com.cyberlink.beautycircle.controller.clflurry;

import com.cyberlink.uma.UMA;

import java.util.LinkedHashMap;
import java.util.Map;

public class BrowserLoadEvent {

    public BrowserLoadEvent(long eventTime, long startTime, String status) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("status", status);
        params.put("duration", String.valueOf(eventTime - startTime));
        UMA.logEvent("BC_Browser_Load", params);
    }

    /** The time of an event, from a clock time in milliseconds. */
    public static long toEventTime(long timeMillis) {
        return timeMillis;
    }
}
