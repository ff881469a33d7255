// Stand-in for the maker's com.pf.common.utility.DatabaseSharedPreferences.
package com.pf.common.utility;

public class DatabaseSharedPreferences {
}
