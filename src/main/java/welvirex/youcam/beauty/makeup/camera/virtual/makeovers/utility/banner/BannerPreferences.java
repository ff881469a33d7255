/*
 * Keeps banner state in one preference store: the saved locale, each key's latest response JSON
 * and merged item history, each key's last request time, and the default landing brand map. Result
 * and history entries are named from a caller key plus a suffix. They are recorded in a registry
 * set so that clearAll can remove them. Values pass through BannerUtils parsers on the way out, so
 * readers get parsed objects rather than raw JSON.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner;

import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PreferenceStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BannerResponse;

/**
 * Handles all preferences related to banner.
 */
public class BannerPreferences {

    /**
     * Holder idiom: the store is built on the first call here, and the JVM's class initialisation
     * makes that creation happen once even across threads.
     */
    private static PreferenceStore getPreferences() {
        return BannerPreferences.PreferencesHolder.preferences;
    }

    private static class PreferencesHolder {
        static final PreferenceStore preferences = new PreferenceStore("YOUPERFECT_BANNER");
    }

    static void setCountry(String country) {
        getPreferences().put("CURRENT_COUNTRY", country);
    }

    static String getCountry() {
        return getPreferences().getString("CURRENT_COUNTRY", "");
    }

    static void setLanguage(String language) {
        getPreferences().put("CURRENT_LANGUAGE", language);
    }

    static String getLanguage() {
        return getPreferences().getString("CURRENT_LANGUAGE", "");
    }

    /**
     * Removes only the keys registered through addKey, that is the _RESULT and _HISTORY entries.
     * Country, language, last request times and default landing brands stay. The registry is then
     * reset to an empty set.
     */
    static void clearAll() {
        for (String key : getKeys()) {
            getPreferences().remove(key);
        }
        getPreferences().put("KEY_ALL_RESULT_AND_HISTORY_LIST", new HashSet<String>());
    }

    private static void addKey(String key) {
        Set<String> keys = getKeys();
        keys.add(key);
        getPreferences().put("KEY_ALL_RESULT_AND_HISTORY_LIST", keys);
    }

    /**
     * Returns a fresh mutable copy, so addKey can add to it without touching the set held by the
     * store. A missing or empty registry yields an empty set.
     */
    private static Set<String> getKeys() {
        Set<String> mock = new HashSet<>();
        Set<String> keys = getPreferences().getStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", mock);
        return Sets.newHashSet(CollectionUtils.isEmpty(keys) ? mock : keys);
    }

    /**
     * Saves the result json of the key.
     */
    public static void saveResult(String key, String data) {
        // For key "GENERIC_LAUNCHER_BANNER" this writes "GENERIC_LAUNCHER_BANNER_RESULT". The name
        // is registered before the write so clearAll can later find it.
        String resultKey = key + "_RESULT";
        addKey(resultKey);
        getPreferences().put(resultKey, data);
    }

    static BannerResponse getResult(String key) {
        String json = getPreferences().getString(key + "_RESULT", "");
        return BannerUtils.parseResponse(json);
    }

    static void saveHistory(String key, String data) {
        String historyKey = key + "_HISTORY";
        addKey(historyKey);
        getPreferences().put(historyKey, data);
    }

    static ArrayList<BannerGroup.BannerItem> getHistory(String key) {
        String json = getPreferences().getString(key + "_HISTORY", "");
        return BannerUtils.parseBannerItems(json);
    }

    /**
     * @return True if the key is not empty and its last request is at least one day old.
     */
    static boolean isRequestDue(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        // A key never stamped reads 0, which isIntervalElapsed counts as elapsed, so the first
        // check for a key is always due.
        long lastRequestTime = getPreferences().getLong(key + "_LAST_REQUEST_TIME", 0L);
        // one day in milliseconds
        return BannerUtils.isIntervalElapsed(lastRequestTime, 86400000L);
    }

    public static void setLastRequestTime(String key, long now) {
        // Empty keys and negative times are ignored, leaving any earlier stamp in place.
        if (TextUtils.isEmpty(key) || now < 0L) {
            return;
        }
        getPreferences().put(key + "_LAST_REQUEST_TIME", now);
    }

    public static void saveDefaultLandingBrand(String brands) {
        getPreferences().put(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), brands);
    }

    public static Map<String, List<BannerGroup.BannerItem>> getDefaultLandingBrands() {
        // Shares its preference name with the DEFAULT_LANDING_BRAND type string, so this entry is
        // not in the registry and survives clearAll.
        String json = getPreferences().getString(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), "");
        return BannerUtils.parseBannerMap(json);
    }
}
