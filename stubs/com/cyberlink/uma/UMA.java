// Stand-in for the maker's analytics client com.cyberlink.uma.UMA: events are queued and, on
// flush, appended to a local sink (a file in the app's files folder) that keeps them. Nothing is
// sent anywhere.
package com.cyberlink.uma;

import android.content.Context;

import com.cyberlink.uma.countly.Countly;

import java.util.Map;

public final class UMA {

    private UMA() {
    }

    /** Names the app whose files folder holds the sink; until then events stay queued. */
    public static void init(Context context) {
        Countly.setSinkFolder(context.getFilesDir());
    }

    /** Queues an event with its parameters. */
    public static void logEvent(String name, Map<String, String> params) {
        Countly.queue(name, params);
    }

    /** Queues a report, such as a fatal error's message. */
    public static void report(String message) {
        Countly.queue("report", java.util.Collections.singletonMap("message", message));
    }

    /** Writes every queued event to the sink, telling the flush listeners how it goes. */
    public static void flushEvents() {
        Countly.flush();
    }
}
