// Stand-in for the maker's com.pf.common.utility.IterableUtils.
package com.pf.common.utility;

public class IterableUtils {
}
