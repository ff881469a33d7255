// Stand-in for the maker's com.perfectcorp.rulenotification.RuleNotificationManager.
package com.perfectcorp.rulenotification;

public class RuleNotificationManager {
}
