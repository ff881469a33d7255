package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push;

import android.content.Context;
import android.content.Intent;

import com.pf.common.AppContext;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FlurryEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.NotificationClickEvent;

/**
 * The app's side of push notifications: why a notification was not shown, and what a tap on one
 * records (the push ids travel in the tap's intent extras).
 */
public class PushListener {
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
