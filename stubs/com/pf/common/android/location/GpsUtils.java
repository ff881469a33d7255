// Stand-in for the maker's com.pf.common.android.location.GpsUtils.
package com.pf.common.android.location;

public class GpsUtils {
}
