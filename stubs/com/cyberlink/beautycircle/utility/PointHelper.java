// Stand-in for the maker's com.cyberlink.beautycircle.utility.PointHelper: records actions that earn
// points. The points system is off here (PointSystemUtils), so nothing is recorded.
package com.cyberlink.beautycircle.utility;

public enum PointHelper {
    INSTANCE;

    public void recordAction(PointActionSetting action, long timeMillis, boolean immediately) {
    }
}
