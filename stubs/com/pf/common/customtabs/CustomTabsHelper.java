// Stand-in for the maker's com.pf.common.customtabs.CustomTabsHelper.
package com.pf.common.customtabs;

public class CustomTabsHelper {
}
