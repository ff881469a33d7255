// Stand-in for the maker's com.pf.common.utility.ElapsedTimer.
package com.pf.common.utility;

public class ElapsedTimer {
}
