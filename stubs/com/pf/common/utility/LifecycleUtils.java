// Stand-in for the maker's com.pf.common.utility.LifecycleUtils.
package com.pf.common.utility;

public class LifecycleUtils {
}
