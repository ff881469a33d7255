// Stand-in for the maker's com.pf.common.utility.ToastUtils.
package com.pf.common.utility;

public class ToastUtils {
}
