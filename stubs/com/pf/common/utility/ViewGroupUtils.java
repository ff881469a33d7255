// Stand-in for the maker's com.pf.common.utility.ViewGroupUtils.
package com.pf.common.utility;

public class ViewGroupUtils {
}
