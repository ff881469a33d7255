// Stand-in for the maker's com.pf.common.utility.NamedPreferences.
package com.pf.common.utility;

public class NamedPreferences {
}
