// Stand-in for the maker's com.pf.common.debug.DebugChecks.
package com.pf.common.debug;

public class DebugChecks {
}
