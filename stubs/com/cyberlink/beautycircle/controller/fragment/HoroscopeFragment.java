// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.HoroscopeFragment: whether
// the horoscope page was seen. It can't be had here, so it never was.
package com.cyberlink.beautycircle.controller.fragment;

public final class HoroscopeFragment {

    private HoroscopeFragment() {
    }

    public static boolean isHoroscopeViewed() {
        return false;
    }

    /** When the horoscope was last seen; 0 for never. */
    public static long getLastViewedTime() {
        return 0L;
    }
}
