// Stand-in for the maker's com.pf.common.android.location.LocationHelper.
package com.pf.common.android.location;

public class LocationHelper {
}
