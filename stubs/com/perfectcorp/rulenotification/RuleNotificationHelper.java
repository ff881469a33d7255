// Stand-in for the maker's com.perfectcorp.rulenotification.RuleNotificationHelper: what rule-based
// notifications go by (whether they are on, when the app was last used), kept for
// RuleNotificationManager.
package com.perfectcorp.rulenotification;

public final class RuleNotificationHelper {

    static volatile boolean disabled;
    static volatile long lastActiveTime;

    private RuleNotificationHelper() {
    }

    public static void setDisabled(boolean value) {
        disabled = value;
    }

    public static void updateLastActiveTime(long timeMillis) {
        lastActiveTime = timeMillis;
    }
}
