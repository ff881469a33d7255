// Stand-in for the maker's com.pf.common.utility.PreferenceHelper.
package com.pf.common.utility;

public class PreferenceHelper {
}
