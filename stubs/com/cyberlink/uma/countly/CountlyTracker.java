// Stand-in for the maker's com.cyberlink.uma.countly.CountlyTracker: tells a listener when an event
// is queued and when it is recorded in the sink.
package com.cyberlink.uma.countly;

public final class CountlyTracker {

    public interface EventListener {
        void onEventRecorded(String event, String screen);

        void onEventQueued(String event, String screen);
    }

    private static volatile EventListener listener;

    private CountlyTracker() {
    }

    public static void setEventListener(EventListener eventListener) {
        listener = eventListener;
    }

    static void notifyQueued(String event) {
        EventListener l = listener;
        if (l != null) {
            l.onEventQueued(event, "");
        }
    }

    static void notifyRecorded(String event) {
        EventListener l = listener;
        if (l != null) {
            l.onEventRecorded(event, "");
        }
    }
}
