// Stand-in for the maker's com.pf.common.utility.NumberUtils.
package com.pf.common.utility;

public class NumberUtils {
}
