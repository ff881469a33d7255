// Stand-in for the maker's community library set-up, com.cyberlink.beautycircle.BeautyCircleManager:
// the community service can't be had here, so there is nothing to start.
package com.cyberlink.beautycircle;

public final class BeautyCircleManager {

    private BeautyCircleManager() {
    }

    public static void initialize() {
    }
}
