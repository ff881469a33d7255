// Stand-in for the maker's com.pf.common.debug.DebugTimer.
package com.pf.common.debug;

public class DebugTimer {
}
