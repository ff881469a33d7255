// Stand-in for the maker's com.pf.common.utility.ParamUtils.
package com.pf.common.utility;

public class ParamUtils {
}
