// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent:
// where the next post was started from, for its analytics event.
package com.cyberlink.beautycircle.controller.clflurry;

public final class BC_CreatePost_From_UsageEvent {

    public static volatile String source = "";
    public static volatile String entrySource = "";

    private BC_CreatePost_From_UsageEvent() {
    }
}
