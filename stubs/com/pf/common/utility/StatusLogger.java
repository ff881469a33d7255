// Stand-in for the maker's com.pf.common.utility.StatusLogger.
package com.pf.common.utility;

public class StatusLogger {
}
