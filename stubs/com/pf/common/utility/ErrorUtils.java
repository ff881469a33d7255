// Stand-in for the maker's com.pf.common.utility.ErrorUtils.
package com.pf.common.utility;

public class ErrorUtils {
}
