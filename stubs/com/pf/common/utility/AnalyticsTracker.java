// Stand-in for the maker's com.pf.common.utility.AnalyticsTracker.
package com.pf.common.utility;

public class AnalyticsTracker {
}
