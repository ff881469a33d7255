// Stand-in for the maker's com.pf.common.android.AssetUtils.
package com.pf.common.android;

public class AssetUtils {
}
