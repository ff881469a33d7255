package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pf.common.AppContext;
import com.pf.common.utility.PreferenceStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import io.reactivex.Single;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The "remind me when service hours begin" requests of the brand wall: the brands asked for are
 * kept in preferences, and the daily heartbeat task tells the user once, with a notification that
 * opens the app, then forgets them.
 */
public final class OneOnOneRemindService {
    private static final String KEY_BRANDS = "REMINDED_BRANDS";
    private static final int NOTIFICATION_ID = 1101;

    private OneOnOneRemindService() {
    }

    private static PreferenceStore store() {
        return new PreferenceStore("ONE_ON_ONE_REMIND");
    }

    private static Set<String> brands() {
        return new HashSet<>(store().getStringSet(KEY_BRANDS, Collections.<String>emptySet()));
    }

    public static boolean isReminded(String brandId) {
        return brands().contains(brandId);
    }

    /** Whether any brand is waiting for a reminder. */
    public static boolean isReminderSet() {
        return !brands().isEmpty();
    }

    /** The daily task runs only while a reminder is set. */
    public static boolean isEnabled() {
        return isReminderSet();
    }

    /** Asks for a reminder of the brand; true once it is kept. */
    public static Single<Boolean> remind(String brandId) {
        return Single.fromCallable(() -> {
            Set<String> brands = brands();
            brands.add(brandId);
            store().put(KEY_BRANDS, brands);
            return true;
        });
    }

    public static Single<Boolean> cancelRemind(String brandId) {
        return Single.fromCallable(() -> {
            Set<String> brands = brands();
            brands.remove(brandId);
            store().put(KEY_BRANDS, brands);
            return true;
        });
    }

    /** Tells the user that the advisors of the reminded brands can be called, then forgets them. */
    public static void remind() {
        if (!isReminderSet()) {
            return;
        }
        Context context = AppContext.getContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notification = new Notification.Builder(context, AppContext.getNotificationChannel().getId())
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.one_on_one_service_hours_begun))
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
        store().remove(KEY_BRANDS);
    }
}
