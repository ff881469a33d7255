// Stand-in for the maker's com.cyberlink.beautycircle.utility.LiveLauncher: opens a live show or the
// list of them. The community's live screens can't be had here, so nothing opens.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Context;

public final class LiveLauncher {

    private final Activity activity;
    private boolean autoPlay;
    private long liveId;

    private LiveLauncher(Activity activity) {
        this.activity = activity;
    }

    public static LiveLauncher builder(Activity activity) {
        return new LiveLauncher(activity);
    }

    public LiveLauncher setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public LiveLauncher setLiveId(long liveId) {
        this.liveId = liveId;
        return this;
    }

    public void launch() {
    }

    public static void openLiveList(Context context) {
    }
}
