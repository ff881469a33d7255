// Stand-in for the maker's com.pf.common.android.ActivityStateListener.
package com.pf.common.android;

public class ActivityStateListener {
}
