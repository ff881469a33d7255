/*
 * Handles a tap on a push notification: the incoming intent goes first to the push and promotion
 * handlers, then is relaunched to DeepLinkActivity as a new-task intent with the same data URI and
 * extras. In the China store build it also sends a "click" heartbeat built from the provider,
 * install id and notification id read from that intent.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.deeplink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;
import com.pf.heartbeat.HeartbeatClient;

import io.reactivex.internal.functions.Functions;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat.CnNotificationProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push.PushListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau.DauPromoteUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.DeepLinkActivity;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String TAG = "NotificationReceiver";

        Log.debug(TAG, "onReceive");
        // The three handlers run on the incoming intent before it is forwarded, so each reads the
        // original extras and data.
        PushListener.handleIntent(intent);
        DauPromoteUnit.handleNotificationTap(intent);
        handleIntent(intent);

        // A receiver has no activity task of its own, so FLAG_ACTIVITY_NEW_TASK is needed for
        // startActivity to launch from here; putExtras copies every extra of the incoming intent
        // onto the new one.
        Intent internalIntent = new Intent(context.getApplicationContext(), DeepLinkActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(intent.getData())
                .putExtras(intent);
        context.startActivity(internalIntent);

        // Only this path reports the click, and it always reports the filtered reason as NONE.
        if (StoreProvider.CURRENT.isChina()) {
            // The send is subscribed on a scheduler from Schedulers.io(), with result and error
            // both passed to Functions.emptyConsumer() handlers.
            HeartbeatClient.send(
                    new CnNotificationProvider.HeartbeatPayload("click")
                            .setFilteredReason(PushListener.FilteredReason.NONE.getValue())
                            .setProvider(PushListener.getProvider(intent))
                            .setInstallId(PushListener.getInstallId(intent))
                            .setNotificationId(PushListener.getNotificationId(intent))
                            .toMap()
            ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());

        }
    }

    private static void handleIntent(Intent intent) {
    }
}
