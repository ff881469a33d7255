// Stand-in for the maker's com.pf.common.utility.CallableUtils.
package com.pf.common.utility;

public class CallableUtils {
}
