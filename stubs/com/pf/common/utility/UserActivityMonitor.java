// Stand-in for the maker's com.pf.common.utility.UserActivityMonitor.
package com.pf.common.utility;

public class UserActivityMonitor {
}
