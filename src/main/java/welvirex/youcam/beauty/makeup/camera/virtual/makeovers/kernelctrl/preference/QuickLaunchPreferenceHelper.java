package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

/**
 * Settings that must be read before the app's other preferences are loaded: the copied built-in
 * database version, the launch mode flags and the values the init request sends and receives.
 */
public class QuickLaunchPreferenceHelper {

    private static final String NAME = "QuickLaunchPreference";
    private static final Gson GSON = new Gson();

    private static SharedPreferences preferences() {
        return Globals.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        return preferences().getString(key, "");
    }

    private static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    private static boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    private static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static int getBuiltInDatabaseVersion() {
        return preferences().getInt("BUILT_IN_DATABASE_VERSION", 0);
    }

    // commit, not apply: the version must be stored before the database open goes on.
    public static void setBuiltInDatabaseVersion(int version) {
        preferences().edit().putInt("BUILT_IN_DATABASE_VERSION", version).commit();
    }

    public static String getVersionHistory() {
        return getString("VERSION_HISTORY");
    }

    public static String getVersionHistories() {
        return getVersionHistory();
    }

    public static String getLatestVersion() {
        return getString("LATEST_VERSION");
    }

    /** The quick-launch (consultation) setting the server sent, as JSON; empty when none. */
    public static void setLaunchSetting(Object launchSetting) {
        putString("LAUNCH_SETTING", launchSetting != null ? GSON.toJson(launchSetting) : "");
    }

    public static boolean isQuickLaunchEnabled() {
        return !TextUtils.isEmpty(getString("LAUNCH_SETTING"));
    }

    public static boolean isLaunchEnabled() {
        return isQuickLaunchEnabled();
    }

    public static void setInitConfig(Object initConfig) {
        putString("INIT_CONFIG", initConfig != null ? GSON.toJson(initConfig) : "");
    }

    public static void setServerConfig(Object serverConfig) {
        putString("SERVER_CONFIG", serverConfig != null ? GSON.toJson(serverConfig) : "");
    }

    public static boolean isBatchMode() {
        return getBoolean("BATCH_MODE");
    }

    public static void setBatchMode(boolean batchMode) {
        putBoolean("BATCH_MODE", batchMode);
    }

    public static String getBatchKey() {
        return getString("BATCH_KEY");
    }

    public static void setBatchKey(String key) {
        putString("BATCH_KEY", key);
    }

    public static boolean isColorPickerMode() {
        return getBoolean("COLOR_PICKER_MODE");
    }

    public static void setColorPickerMode(boolean colorPickerMode) {
        putBoolean("COLOR_PICKER_MODE", colorPickerMode);
    }

    public static void setNormalLaunch(boolean normalLaunch) {
        putBoolean("NORMAL_LAUNCH", normalLaunch);
    }

    public static String getRequester() {
        return getString("REQUESTER");
    }

    public static long getConsultationTime() {
        return preferences().getLong("CONSULTATION_TIME", 0L);
    }

    public static void setConsultationTime(long time) {
        preferences().edit().putLong("CONSULTATION_TIME", time).apply();
    }

    public static void setTutorialDone(boolean done) {
        putBoolean("TUTORIAL_DONE", done);
    }

    public static String getAdvertisingId() {
        return getString("ADVERTISING_ID");
    }

    public static void setAdvertisingId(String advertisingId) {
        putString("ADVERTISING_ID", advertisingId);
    }

    public static String getLastHwId() {
        return getString("LAST_HW_ID");
    }

    public static void setLastHwId(String hwId) {
        putString("LAST_HW_ID", hwId);
    }

    /** A random id made on first use and kept, which the init request sends as the device id. */
    public static synchronized String getQuickLaunchId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String id = preferences.getString("QUICK_LAUNCH_ID", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("QUICK_LAUNCH_ID", id).apply();
        }
        return id;
    }

    public static String getSuggestedCountryCode() {
        return getString("SUGGESTED_COUNTRY_CODE");
    }

    public static String getPushToken(String proxy) {
        return getString("PUSH_TOKEN_" + proxy);
    }

    public static String getWatermarkUrl() {
        return getString("WATERMARK_URL");
    }

    public static boolean isGpuBenchmarkDone() {
        return getBoolean("GPU_BENCHMARK_DONE");
    }

    public static int getCameraBiggestResolution(int defaultValue) {
        return preferences().getInt("CAMERA_BIGGEST_RESOLUTION", defaultValue);
    }

    /** A list stored as a JSON array under the key; empty when none is stored. */
    public static List<String> getStringList(String key) {
        String json = getString(key);
        if (TextUtils.isEmpty(json))
            return Collections.emptyList();
        return GSON.fromJson(json, new TypeToken<List<String>>() {}.getType());
    }

    public static void clearPreferences() {
        preferences().edit().clear().apply();
    }
}
