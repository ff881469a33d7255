// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.LastPageTracker: the page
// shown last, for the community's analytics events.
package com.cyberlink.beautycircle.controller.clflurry;

public final class LastPageTracker {

    public static volatile String pageName = "";

    private LastPageTracker() {
    }
}
