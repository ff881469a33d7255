// Stand-in for the maker's com.cyberlink.beautycircle.utility.IapUtils: the condition type the app
// hands the community library for its region and purchase restriction.
package com.cyberlink.beautycircle.utility;

public final class IapUtils {

    private IapUtils() {
    }

    public interface Condition {
        boolean isMet();
    }
}
