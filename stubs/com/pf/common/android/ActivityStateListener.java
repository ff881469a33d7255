// Stand-in for the maker's com.pf.common.android.ActivityStateListener: calls onStateChanged whenever the given
// activity is resumed, paused, stopped or destroyed, until unregister().
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class ActivityStateListener implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;

    protected ActivityStateListener(Activity activity) {
        this.activity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    protected abstract void onStateChanged();

    public void unregister() {
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    private void changed(Activity changed) {
        if (changed == activity) {
            onStateChanged();
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle state) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityResumed(Activity a) { changed(a); }
    @Override public void onActivityPaused(Activity a) { changed(a); }
    @Override public void onActivityStopped(Activity a) { changed(a); }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
    @Override public void onActivityDestroyed(Activity a) { changed(a); }
}
