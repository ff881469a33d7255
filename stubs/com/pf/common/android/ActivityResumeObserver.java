// Stand-in for the maker's com.pf.common.android.ActivityResumeObserver.
package com.pf.common.android;

public class ActivityResumeObserver {
}
