// Stand-in for the maker's com.pf.common.utility.BaiduAutoUpdateUtils.
package com.pf.common.utility;

public class BaiduAutoUpdateUtils {
}
