/*
 * Takes the promotion alarm broadcast and passes its intent to DauPromoteService as
 * JobIntentService work under job id 1004, so the notification is built in a background job and
 * not in onReceive. A null intent is dropped.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;

public class DauPromoteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@NonNull Context context, @Nullable Intent intent) {
        if (intent == null) {
            return; // nothing we can do
        }

        ComponentName service = new ComponentName(context.getPackageName(), DauPromoteService.class.getName());
        JobIntentService.enqueueWork(context, service, 1004, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
