// Stand-in for the maker's com.pf.common.utility.CoinUtils.
package com.pf.common.utility;

public class CoinUtils {
}
