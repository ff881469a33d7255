// Stand-in for the maker's com.pf.common.android.ActivityResumeObserver: calls onResumed each time the given
// activity comes back to the front, until release().
package com.pf.common.android;

import android.app.Activity;

public abstract class ActivityResumeObserver extends ActivityStateListener {
    private final Activity activity;

    protected ActivityResumeObserver(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    protected abstract void onResumed();

    public void release() {
        unregister();
    }

    @Override
    protected final void onStateChanged() {
    }

    @Override
    public void onActivityResumed(Activity a) {
        if (a == activity) {
            onResumed();
        }
    }
}
