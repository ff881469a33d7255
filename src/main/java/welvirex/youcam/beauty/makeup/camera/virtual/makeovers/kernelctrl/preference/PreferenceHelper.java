package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

/** The app's settings and the flags it keeps between runs, in one preference file. */
public final class PreferenceHelper {

    private static final String NAME = "YouCamMakeupPreference";

    private PreferenceHelper() {
    }

    static SharedPreferences preferences() {
        return Globals.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    /** Adds one to the stored count; a count never stored starts from the default. */
    public static void increaseInt(String key, int defaultValue) {
        putInt(key, getInt(key, defaultValue) + 1);
    }

    public static float getFloat(String key, float defaultValue) {
        return preferences().getFloat(key, defaultValue);
    }

    public static void put(String key, float value) {
        preferences().edit().putFloat(key, value).apply();
    }
}
