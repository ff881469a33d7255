/*
 * Static accessors for device, build, locale, screen, quick-launch and push values; the enum has
 * no constants and serves only as a namespace for them. Most read straight from Android, Globals
 * or preference helpers. Two prefer a string resource unless it holds the literal "Unknown".
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.pf.common.utility.UserIdProvider;

import java.util.Objects;
import java.util.TimeZone;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push.PushListener;

public enum Value {
    ;

    /**
     * Pairs each version flavour with a display label, read through the package-private getType.
     */
    public enum VersionType {
        DEFAULT("for Android"),
        MAKEUP_COLLECTION("MakeupCollection");

        private final String type;

        VersionType(String type) {
            this.type = type;
        }

        final String getType() {
            return type;
        }
    }

    public static final String model        = Build.MODEL;
    public static final String manufacturer = Build.MANUFACTURER;

    public static String getSrNumber(Context context) {
        String number = context.getString(R.string.SR_NUMBER);

        // The resource wins unless it is exactly "Unknown", in which case a fixed default number
        // is returned.
        return "Unknown".equals(number) ? "YMK140514-01" : number;
    }

    public static String getBuildNumber(Context context) {
        String number = Globals.getAppVersion();

        String onlineVersion = context.getString(R.string.BUILD_NUMBER);
        // When BUILD_NUMBER is "Unknown", falls back to the app version from Globals, the same
        // value getAppVersion returns.
        return "Unknown".equals(onlineVersion) ? number : onlineVersion;
    }

    public static String getAppVersion() {
        String appVersion = Globals.getAppVersion();
        return appVersion;
    }


    public static String getTimeZoneId() {
        TimeZone timeZone = TimeZone.getDefault();

        // An ID such as "Europe/Paris" for the device's current default zone, read on each call.
        return timeZone.getID();
    }

    @SuppressWarnings("Deprecated")
    public static String getLocale() {
        return UserIdProvider.getLocaleCode();
    }

    /** The language of the device's locale ("en"), without its country. */
    public static String getLanguageCode() {
        return java.util.Locale.getDefault().getLanguage();
    }

    /** The banner requests' cache key: banners are kept per locale, as BannerPrototype asks for them. */
    public static String getBannerRequestParam() {
        return getLocale();
    }

    public static String getScreenSize(Context context) {
        // requireNonNull throws if the window service is missing; the size comes from the default
        // display.
        Display display = Objects.requireNonNull(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);

        // Width and height joined by an uppercase X, e.g. "1080X1920".
        return point.x + "X" + point.y;
    }

    public static String getQuickLaunchId(Context context) {
        return QuickLaunchPreferenceHelper.getQuickLaunchId(context);
    }

    public static String getPushToken() {
        return PushListener.getPushToken();
    }

}
