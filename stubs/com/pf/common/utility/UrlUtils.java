// Stand-in for the maker's com.pf.common.utility.UrlUtils.
package com.pf.common.utility;

public class UrlUtils {
}
