// Stand-in for the maker's com.pf.common.android.SharedPreferencesFiles.
package com.pf.common.android;

public class SharedPreferencesFiles {
}
