// Stand-in for the maker's com.pf.common.utility.ViewAnimationUtils.
package com.pf.common.utility;

public class ViewAnimationUtils {
}
