// Stand-in for the maker's com.pf.common.utility.PathUtils.
package com.pf.common.utility;

public class PathUtils {
}
