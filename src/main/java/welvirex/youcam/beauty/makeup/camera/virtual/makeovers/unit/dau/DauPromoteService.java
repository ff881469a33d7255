/*
 * Turns a fired promotion alarm into a user notification and then sets the next alarm.
 * onHandleWork drops intents that lack the DauPromoteUnit marker extra, then asks DauPromoteUnit
 * for the next unshown entry. Once every entry has been shown, it returns before rescheduling, so
 * the chain stops. Otherwise it saves the chosen index and sends an analytics event carrying the
 * result of getFilteredReason. It posts the notification only when nothing filters it, then stores
 * the current time as the launch time and lets scheduleNotification compute the next alarm from
 * it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.PfSafeJobIntentService;
import android.util.Log;

import com.pf.common.AppContext;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKPushNotificationReceivedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push.PushListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push.PushIdGenerator;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.DeepLinkActivity;

public class DauPromoteService extends PfSafeJobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");
        Context context = Globals.getInstance().getApplicationContext();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork failed since NotificationManager is null");
            return;
        }

        // Only intents built by DauPromoteUnit.scheduleAlarm carry the marker extra; anything else
        // is ignored and nothing is rescheduled.
        if (!DauPromoteUnit.isDauNotification(intent)) {
            return;
        }

        final DauPromoteUnit.Notification notificationName = DauPromoteUnit.nextNotification();
        // Null means all Notification values have been shown for this app version; returning here
        // leaves no new alarm set.
        if (notificationName == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");
            return;
        }

        // The index is saved before posting, so the next nextNotification call advances even when
        // posting is filtered. For example, after A's ordinal 0 is stored, the next alarm picks B.
        DauPromoteUnit.saveLastShowIndex(notificationName.ordinal());

        // Carries over the alarm's extras, adds the entry name and sets its deeplink as the data
        // URI; handleNotificationTap reads the name back on tap.
        Intent deepLinkIntent = new Intent(context, DeepLinkActivity.class).putExtras(intent);
        DauPromoteUnit.putNotificationExtras(deepLinkIntent, notificationName);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, deepLinkIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String content = context.getString(notificationName.contentRes);
        
        PushListener.FilteredReason filteredReason = getFilteredReason();

        // Sent for every chosen entry, filtered or not, with the filter reason attached, so the
        // event also records promotions that were suppressed.
        new YMKPushNotificationReceivedEvent(
                null,
                YMKPushNotificationReceivedEvent.Provider.APP,
                notificationName.initialId,
                filteredReason.getValue()
        ).send();

        if (filteredReason == PushListener.FilteredReason.NONE) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_stat_notification)
                    .setAutoCancel(true)
                    .setLights(0xe63082, 1000, 1000)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setTicker(content);

            // Notification channels exist only from Android O; if AppContext supplies no channel,
            // no channel id is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = AppContext.getNotificationChannel();
                if (channel != null) {
                    builder.setChannelId(channel.getId());
                }
            }

            manager.notify(PushIdGenerator.nextId(), builder.build());
        }

        // Schedule the next DAU promotion
        DauPromoteUnit.recordLaunchTime();
        // recordLaunchTime has just stored the current time, so the next alarm lands four days
        // later at 18:00. For example, a notification fired Monday 18:05 schedules Friday 18:00.
        DauPromoteUnit.scheduleNotification("DauPromoteService");
    }

    /**
     * Brand mode is checked first, so it is the reason reported when push notifications are also
     * turned off; NONE means the notification may be posted.
     */
    private static PushListener.FilteredReason getFilteredReason() {
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isInBrandMode()) {
            return PushListener.FilteredReason.IN_BRAND_MODE;
        }
        else if (!PreferenceHelper.isPushNotificationEnabled()) {
            return PushListener.FilteredReason.NOTIFICATION_OFF;
        }

        return PushListener.FilteredReason.NONE;
    }
}
