// Stand-in for the maker's com.pf.common.android.ActivityAction: runs onActivityReady once the given activity is
// in the front (at once if it already is; else when it resumes). finishAction() stops waiting.
package com.pf.common.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class ActivityAction extends ActivityStateListener {
    private final Activity activity;
    private boolean finished;

    protected ActivityAction(Activity activity) {
        super(activity);
        this.activity = activity;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.hasWindowFocus()) {
                ready();
            }
        });
    }

    protected abstract void onActivityReady();

    public void finishAction() {
        finished = true;
        unregister();
    }

    private void ready() {
        if (!finished && !activity.isFinishing()) {
            onActivityReady();
        }
    }

    @Override
    protected final void onStateChanged() {
    }

    @Override
    public void onActivityResumed(Activity a) {
        if (a == activity) {
            ready();
        }
    }
}
