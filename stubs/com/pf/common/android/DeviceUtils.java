// Stand-in for the maker's com.pf.common.android.DeviceUtils.
package com.pf.common.android;

public class DeviceUtils {
}
