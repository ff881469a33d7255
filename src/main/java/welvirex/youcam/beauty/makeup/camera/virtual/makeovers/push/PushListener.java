package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pf.common.AppContext;
import com.pf.common.push.PushHelper;
import com.pf.common.push.PushPayload.PushMessage;

import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FlurryEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.NotificationClickEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.deeplink.NotificationReceiver;

/**
 * The app's side of push notifications: a received message becomes a notification (with its image
 * once ImageLoadTask has loaded it), why a notification was not shown, and what a tap on one
 * records (the push ids travel in the tap's intent extras).
 */
public class PushListener implements PushHelper.Listener {
    private static final String EXTRA_NOTIFICATION_ID = "NotificationId";
    private static final String EXTRA_PROVIDER = "Provider";
    private static final String EXTRA_INSTALL_ID = "InstallId";

    /** Why a received notification was not shown; NONE when it was. */
    public enum FilteredReason {
        NONE("none"),
        IN_BRAND_MODE("in_brand_mode"),
        NOTIFICATION_OFF("notification_off");

        private final String value;

        FilteredReason(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Builds the message's notification, whose tap goes through NotificationReceiver to its link, and lets ImageLoadTask post it. */
    @Override
    public void onMessageReceived(Context context, PushMessage message) {
        final Intent tap = new Intent(context, NotificationReceiver.class)
                .setData(message.getLink() == null ? null : Uri.parse(message.getLink()))
                .putExtra(EXTRA_NOTIFICATION_ID, message.getNotificationId());
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppContext.getNotificationChannel().getId())
                .setSmallIcon(R.mipmap.ic_stat_notification)
                .setAutoCancel(true)
                .setContentTitle(message.getTitle() != null ? message.getTitle() : context.getString(R.string.app_name))
                .setContentText(message.getMessage())
                .setContentIntent(PendingIntent.getBroadcast(context, Objects.hashCode(message.getNotificationId()), tap,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        new ImageLoadTask(this, context, message, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), builder).run();
    }

    /** The push token this device registered with, kept in preferences; empty before any. */
    public static String getPushToken() {
        return AppContext.getContext().getSharedPreferences("PushListener", Context.MODE_PRIVATE).getString("PUSH_TOKEN", "");
    }

    public static String getNotificationId(Intent intent) {
        return intent.getStringExtra(EXTRA_NOTIFICATION_ID);
    }

    public static String getProvider(Intent intent) {
        return intent.getStringExtra(EXTRA_PROVIDER);
    }

    public static String getInstallId(Intent intent) {
        return intent.getStringExtra(EXTRA_INSTALL_ID);
    }

    /**
     * A tap on a push notification: the session is tracked as coming from it and the click is
     * sent. Intents without a push id are left alone.
     */
    public static void handleIntent(Intent intent) {
        final String notificationId = intent == null ? null : getNotificationId(intent);
        if (notificationId == null) {
            return;
        }
        FlurryEvent.trackPushNotification(notificationId);
        new NotificationClickEvent(notificationId, getProvider(intent), "push_notification").send();
    }
}
