// Stand-in for the maker's com.pf.common.android.ActivityAction.
package com.pf.common.android;

public class ActivityAction {
}
