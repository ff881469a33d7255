// Stand-in for the maker's com.pf.common.push.PushHelper: switches the device's push messages on or
// off. No push service can be had here, so it only keeps the switch.
package com.pf.common.push;

public final class PushHelper {
    private static volatile boolean enabled = true;

    private PushHelper() {
    }

    public static void setEnabled(boolean enabled) {
        PushHelper.enabled = enabled;
    }
}
