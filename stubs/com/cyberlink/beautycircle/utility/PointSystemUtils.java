// Stand-in for the maker's com.cyberlink.beautycircle.utility.PointSystemUtils: the community points
// system lives on its server, which can't be had here, so it is off.
package com.cyberlink.beautycircle.utility;

public final class PointSystemUtils {

    private PointSystemUtils() {
    }

    public static boolean isPointSystemEnabled() {
        return false;
    }
}
