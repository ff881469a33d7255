// Stand-in for the maker's com.cyberlink.beautycircle.service.notification.OnGoingLiveNotificationService:
// the job that shows a notification while a live show goes on. No live show can be had here, so the
// job shows none.
package com.cyberlink.beautycircle.service.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class OnGoingLiveNotificationService extends JobIntentService {

    public static Intent createIntent(Context context, long liveId) {
        return new Intent(context, OnGoingLiveNotificationService.class).putExtra("liveId", liveId);
    }

    @Override
    protected void onHandleWork(Intent intent) {
    }
}
