// Stand-in for the maker's com.pf.common.utility.ViewVisibilityHelper.
package com.pf.common.utility;

public class ViewVisibilityHelper {
}
