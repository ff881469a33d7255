// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.LiveRoomEvent: where the
// next live room is opened from, for its analytics event.
package com.cyberlink.beautycircle.controller.clflurry;

public final class LiveRoomEvent {

    private static volatile String source = "";

    private LiveRoomEvent() {
    }

    public static void setSource(String value) {
        source = value;
    }
}
