// Stand-in for the maker's com.pf.common.android.PackageUtils.
package com.pf.common.android;

public class PackageUtils {
}
