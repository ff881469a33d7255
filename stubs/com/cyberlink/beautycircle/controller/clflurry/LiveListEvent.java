// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.LiveListEvent: where the
// next live list is opened from, for its analytics event.
package com.cyberlink.beautycircle.controller.clflurry;

public final class LiveListEvent {

    private static volatile String source = "";

    private LiveListEvent() {
    }

    public static void setSource(String value) {
        source = value;
    }
}
