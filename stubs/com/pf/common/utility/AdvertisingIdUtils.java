// Stand-in for the maker's com.pf.common.utility.AdvertisingIdUtils.
package com.pf.common.utility;

public class AdvertisingIdUtils {
}
