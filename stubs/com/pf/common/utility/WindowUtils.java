// Stand-in for the maker's com.pf.common.utility.WindowUtils.
package com.pf.common.utility;

public class WindowUtils {
}
