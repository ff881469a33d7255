// Stand-in for the maker's com.pf.common.utility.PreferenceStore.
package com.pf.common.utility;

public class PreferenceStore {
}
