/*
 * Keeps the state and timing for a fixed rotation of promotional notifications, each shown once
 * per app major.minor version. scheduleNotification picks an alarm time from the stored launch
 * time and sets a wakeup broadcast to DauPromoteReceiver. The resulting service run then calls
 * nextNotification, saveLastShowIndex, putNotificationExtras, recordLaunchTime and
 * scheduleNotification again. handleNotificationTap reports taps from the deep-link intent.
 * Persisted state lives in one PreferenceStore: the last shown index, the last launch time and the
 * version they belong to. A version change wipes all three, so the rotation restarts at the first
 * entry.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.google.common.collect.ImmutableSet;
import com.perfectcorp.network.MakeupNetworkRequests;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKPushNotificationReceivedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.NotificationClickEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FlurryEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VersionUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.about.AppVersion;

public final class DauPromoteUnit {

    private static final String TAG = "DauPromoteUnit";

    /**
     * The index of notification when the last DAU notification is fired.
     */
    private static final String KEY_LAST_SHOW_INDEX = "KEY_LAST_SHOW_INDEX";

    /**
     * The time when the app is launched last time.
     */
    private static final String KEY_LAST_LAUNCH_TIME = "KEY_LAST_LAUNCH_TIME";

    /**
     * The app version of KEY_LAST_SHOW_INDEX
     */
    private static final String KEY_LAST_SHOW_VERSION = "KEY_LAST_SHOW_VERSION";

    // keys of intent extra
    /**
     * Ensure not consuming intent of other notification.
     */
    private static final String INTENT_EXTRA_NOTIFICATION = "INTENT_EXTRA_NOTIFICATION";
    private static final String INTENT_EXTRA_NOTIFICATION_VALUE = "DauPromoteUnit";

    /**
     * The notification name for showing specific content. It's always value of any name of enum Notification.
     */
    private static final String INTENT_EXTRA_NOTIFICATION_NAME = "INTENT_EXTRA_NOTIFICATION_NAME";

    /**
     * Shared by every method in this class; the three KEY_ constants are the only keys it reads or
     * writes.
     */
    private static final PreferenceStore preferences = new PreferenceStore(TAG);

    /**
     * Removed together by resetOnVersionChange; KEY_LAST_SHOW_VERSION is included, but it is
     * written back right away with the new version.
     */
    private static final Set<String> preferenceKeysToClear = ImmutableSet.of(KEY_LAST_SHOW_INDEX, KEY_LAST_LAUNCH_TIME, KEY_LAST_SHOW_VERSION);

    /**
     * Tolerance passed to setWindow: the alarm may fire any time up to 30 minutes after the
     * target.
     */
    private static final long alarmWindowMillis = TimeUnit.MINUTES.toMillis(30);

    /**
     * Declaration order is the show order: nextNotification indexes values() by ordinal, and the
     * stored index is an ordinal.
     */
    public enum Notification {
        A ("app_1", R.string.dau_promotion_a, "ymk://action/trymakeupcamlooks/?Guid=thumb_live_1"),
        B ("app_2", R.string.dau_promotion_b, "ymk://action_makeupcam/lipstick?PaletteGuid=lipstick_palette_01_19&PatternGuid=patten_lipstick_03"),
        C ("app_3", R.string.dau_promotion_c, "ymk://extra/NATURAL_LOOKS?categoryId=7420059");  //natural looks

        public final String initialId;

        @StringRes  public final int    contentRes;
        @NonNull    public final String deeplink;

        Notification(String initialId, @StringRes int contentRes, @NonNull String deeplink) {
            this.initialId = initialId;
            this.contentRes = contentRes;
            this.deeplink = deeplink;
        }
    }

    /**
     * Sets no alarm once every entry has been shown. The target is the last launch time (or now,
     * if none is stored) plus four days at 18:00. If that has already passed, now plus four days
     * at 18:00 is used instead. A target on the same calendar day as PreferenceHelper's last
     * launch moves one more day. For example, with last launch Mon 10:00 and now Sat, the first
     * target is Fri 18:00; that is past, so Wed 18:00 is used.
     */
    public static void scheduleNotification(@NonNull String caller) {
        Notification notification = nextNotification();
        if (notification == null) {
            return;
        }

        Calendar cal = Calendar.getInstance();
        Calendar showNotificationAt = getLatestLaunchCalendar();

        addDaysAtEvening(showNotificationAt, 4);

        Calendar alarmCalendar = showNotificationAt.compareTo(cal) >= 0 ?
                showNotificationAt : addDaysAtEvening(cal, 4);  // add 4 more days if earlier than current time

        // This launch time comes from PreferenceHelper, a store separate from
        // KEY_LAST_LAUNCH_TIME.
        if (isSameDayAsLastLaunch(alarmCalendar)) {
            addDaysAtEvening(alarmCalendar, 1);
        }

        formatDateTime(alarmCalendar);

        scheduleAlarm(alarmCalendar);
    }

    /**
     * The intent targets DauPromoteReceiver explicitly and carries the marker extra that
     * isDauNotification checks in the service.
     */
    private static void scheduleAlarm(@NonNull Calendar cal) {
        Context appContext = AppContext.getContext();
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        appContext,
                        0 /* requestCode */,
                        new Intent(appContext, DauPromoteReceiver.class).putExtra(INTENT_EXTRA_NOTIFICATION, INTENT_EXTRA_NOTIFICATION_VALUE),
                        1207959554
                );

        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        setAlarmWindow(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    private static void setAlarmWindow(
            int type,
            long triggerAtMillis,
            @NonNull PendingIntent operation
    ) {
        Log.debug(TAG, "the notification will show at " + SimpleDateFormat.getDateTimeInstance().format(new Date(triggerAtMillis)), new NotAnError());

        AlarmManager alarmManager = (AlarmManager)AppContext.getContext().getSystemService(Context.ALARM_SERVICE);

        // setWindow exists from KitKat; older releases fall back to set with the exact trigger
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // Any failure is logged and leaves the alarm unset; this includes a null
                // AlarmManager, which requireNonNull turns into a NullPointerException.
                Objects.requireNonNull(alarmManager).setWindow(type, triggerAtMillis, alarmWindowMillis, operation);
            }
            catch (Throwable e) {
                Log.error(TAG, e);
            }
        }
        else {
            try {
                Objects.requireNonNull(alarmManager).set(type, triggerAtMillis, operation);
            }
            catch (Throwable e) {
                Log.error(TAG, e);
            }
        }
    }

    @NonNull
    private static Calendar addDaysAtEvening(@NonNull Calendar cal, int days) {
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, 18);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        return cal;
    }

    @Nullable
    static Notification nextNotification() {
        resetOnVersionChange();
        int shownIndex      = preferences.getInt(KEY_LAST_SHOW_INDEX, -1);
        int nextIndex       = shownIndex + 1;
        Notification[] list = Notification.values();
        return nextIndex < list.length ? list[nextIndex] : null;
    }

    private static void resetOnVersionChange() {
        VersionUtils.Version version = VersionUtils.parseVersion(AppVersion.getVersionName());
        int savedVersion = preferences.getInt(KEY_LAST_SHOW_VERSION, -1);
        // Folds the version into one int, so 5.12 gives 51200. The patch level is ignored, so only
        // a major or minor change restarts the rotation.
        int currentVersion = version.major * 10000 + version.minor * 100;
        if (savedVersion != currentVersion) {
            preferences.removeKeys(preferenceKeysToClear);
            preferences.put(KEY_LAST_SHOW_VERSION, currentVersion);
        }
    }

    static void saveLastShowIndex(int index) {
        preferences.put(KEY_LAST_SHOW_INDEX, index);
    }

    /**
     * Only intents with a known entry name are reported; checking first keeps Notification.valueOf
     * from throwing IllegalArgumentException on an unknown name.
     */
    public static void handleNotificationTap(@Nullable Intent intent) {
        if (intent != null && hasValidNotificationName(intent)) {
            // already make sure it's valid by DauPromoteUnit.hasValidNotificationName in handleNotificationTap()
            Notification notificationName = Notification.valueOf(intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_NAME));
            // The same initialId goes to Flurry, the server click report and the click analytics
            // event.
            FlurryEvent.trackPushNotification(notificationName.initialId);
            MakeupNetworkRequests.reportNotificationClick(notificationName.initialId);
            new NotificationClickEvent(
                    null,
                    YMKPushNotificationReceivedEvent.Provider.APP.value(),
                    notificationName.initialId
            ).send();
        }
    }

    /**
     * True only when the marker extra holds exactly the value that scheduleAlarm puts there.
     */
    static boolean isDauNotification(@NonNull Intent intent) {
        return intent.hasExtra(INTENT_EXTRA_NOTIFICATION) &&
                INTENT_EXTRA_NOTIFICATION_VALUE.equals(intent.getStringExtra(INTENT_EXTRA_NOTIFICATION));
    }

    private static boolean hasValidNotificationName(@NonNull Intent intent) {
        String notificationName = intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_NAME);
        return !TextUtils.isEmpty(notificationName) && isNotificationName(notificationName);
    }

    private static boolean isNotificationName(@NonNull String name) {
        for (Notification n : Notification.values()) {
            if (n.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when PreferenceHelper holds no launch time. Otherwise it parses the stored
     * millisecond string and compares year, month and day in the default time zone.
     */
    private static boolean isSameDayAsLastLaunch(@NonNull Calendar cal) {
        String launchTime = PreferenceHelper.getLastLaunchTime();
        if (TextUtils.isEmpty(launchTime)) {
            return false;
        }

        Calendar lastLaunch = Calendar.getInstance();
        lastLaunch.setTimeInMillis(Long.valueOf(launchTime));
        return isSameDay(lastLaunch, cal);
    }

    private static boolean isSameDay(@Nullable Calendar cal1, @Nullable Calendar cal2) {
        if (cal1 == null || cal2 == null) return false;

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    static void putNotificationExtras(@NonNull Intent intent, @NonNull Notification notification) {
        // Stores the enum name, not initialId, because handleNotificationTap resolves it with
        // valueOf.
        intent.putExtra(INTENT_EXTRA_NOTIFICATION_NAME, notification.name()).setData(Uri.parse(notification.deeplink));
    }

    /**
     * @return e.g. 2015/10/27 18:00:00.000
     */
    @NonNull
    private static String formatDateTime(@Nullable Calendar cal) {
        if (cal == null) {
            return "";
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", DateUtils2.getLocale());
        return df.format(cal.getTime());
    }

    public static void recordLaunchTime() {
        // Stored as a millisecond string, which getLatestLaunchCalendar parses back.
        saveLaunchTime(String.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    private static void saveLaunchTime(@Nullable String time) {
        preferences.put(KEY_LAST_LAUNCH_TIME,  time);
    }

    @NonNull
    private static Calendar getLatestLaunchCalendar() {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTimeInMillis(Long.valueOf(loadLaunchTime()));
        }
        catch (Exception e) {
            Log.error(TAG, "getLatestLaunchTime() fail, e=" + e);
            // do nothing, use current calendar if any exception occurs.
        }
        return calendar;
    }

    @NonNull
    private static String loadLaunchTime() {
        return preferences.getString(KEY_LAST_LAUNCH_TIME, "");
    }
}
