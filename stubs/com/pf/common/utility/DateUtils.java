// Stand-in for the maker's com.pf.common.utility.DateUtils.
package com.pf.common.utility;

public class DateUtils {
}
