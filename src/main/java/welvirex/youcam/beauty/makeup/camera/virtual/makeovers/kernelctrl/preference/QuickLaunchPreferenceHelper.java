/*
 * Keeps a second private preference file, apart from PreferenceHelper's, for values used at
 * launch: the built-in database version, batch and color-picker flags, device ids and JSON the
 * server sent. Private accessors default to an empty string or false, and the nested classes share
 * them. QuickLaunchFlags parses the stored consultation setting and keeps downloaded page urls,
 * QuickLaunchHelper keeps benchmark results, and Cache.clear drops a fixed group of those page and
 * cache keys together. Writes go through apply except setBuiltInDatabaseVersion, which commits.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import widget.Resolution;

/**
 * Settings that must be read before the app's other preferences are loaded: the copied built-in
 * database version, the launch mode flags and the values the init request sends and receives.
 */
public class QuickLaunchPreferenceHelper {

    /**
     * One file for this class and all its nested classes; getQuickLaunchId opens the same name
     * through a passed Context instead of Globals.
     */
    private static final String NAME = "QuickLaunchPreference";
    private static final Gson GSON = new Gson();

    private static SharedPreferences preferences() {
        return Globals.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as an empty string, which the isEmpty checks below treat as unset.
     */
    private static String getString(String key) {
        return preferences().getString(key, "");
    }

    private static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    private static void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    /**
     * A missing key reads as false, so every flag here starts off.
     */
    private static boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    private static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static int getBuiltInDatabaseVersion() {
        // 0 until setBuiltInDatabaseVersion stores a version.
        return preferences().getInt("BUILT_IN_DATABASE_VERSION", 0);
    }

    // commit, not apply: the version must be stored before the database open goes on.
    public static void setBuiltInDatabaseVersion(int version) {
        preferences().edit().putInt("BUILT_IN_DATABASE_VERSION", version).commit();
    }

    public static String getVersionHistory() {
        return getString("VERSION_HISTORY");
    }

    public static String getLatestVersion() {
        return getString("LATEST_VERSION");
    }

    /** The consultation setting the server sent, as JSON; empty when none. */
    public static void setLaunchSetting(Object launchSetting) {
        // Null is stored as an empty string, which isConsultationMode reads as off; any other
        // object is stored as its Gson JSON.
        putString("LAUNCH_SETTING", launchSetting != null ? GSON.toJson(launchSetting) : "");
    }

    public static String getLaunchSetting() {
        return getString("LAUNCH_SETTING");
    }

    /** True while another app launched this one for color picking or a batch job. */
    public static boolean isQuickLaunchEnabled() {
        return isColorPickerMode() || isBatchMode();
    }

    public static void setInitConfig(Object initConfig) {
        // Null becomes an empty string here too, as in setLaunchSetting.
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

    /** True once the opening tutorial was finished (got started, skipped or logged in). */
    public static boolean isTutorialDone() {
        return getBoolean("TUTORIAL_DONE");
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
        // Reads through the caller's Context rather than Globals; the same file name gives the
        // same stored values.
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String id = preferences.getString("QUICK_LAUNCH_ID", "");
        // A missing or empty id makes a new random UUID; synchronized keeps two concurrent first
        // calls in this process from making two different ids.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("QUICK_LAUNCH_ID", id).apply();
        }
        // Later calls return the stored id until clearPreferences removes it, after which the next
        // call makes a new one.
        return id;
    }

    public static String getSuggestedCountryCode() {
        return getString("SUGGESTED_COUNTRY_CODE");
    }

    public static String getPushToken(String proxy) {
        // One token per proxy: proxy x reads PUSH_TOKEN_x.
        return getString("PUSH_TOKEN_" + proxy);
    }

    public static String getWatermarkUrl() {
        return getString("WATERMARK_URL");
    }

    public static int getCameraBiggestResolution(int defaultValue) {
        return preferences().getInt("CAMERA_BIGGEST_RESOLUTION", defaultValue);
    }

    /** A list stored as a JSON array under the key; empty when none is stored. */
    public static List<String> getStringList(String key) {
        String json = getString(key);
        // A missing key gives an immutable empty list, so adding to it throws
        // UnsupportedOperationException.
        if (TextUtils.isEmpty(json))
            return Collections.emptyList();
        // Otherwise Gson parses the JSON array into a mutable list; stored JSON null yields null,
        // and malformed text throws JsonSyntaxException.
        return GSON.fromJson(json, new TypeToken<List<String>>() {}.getType());
    }

    public static void clearPreferences() {
        // Unlike PreferenceHelper.clearPreferences this applies rather than commits; it also drops
        // QUICK_LAUNCH_ID, so the next getQuickLaunchId makes a new id.
        preferences().edit().clear().apply();
    }

    /** The web pages and filter cache the consultation mode downloaded, dropped when the app's version changes. */
    public static final class Cache {
        private Cache() {
        }

        public static void clear() {
            // Six keys go, each in its own applied edit; the PROMOTION_PAGE_ keys are left in
            // place.
            QuickLaunchFlags.clearFilterCachePath();
            QuickLaunchFlags.clearSharePage();
            QuickLaunchFlags.clearQrCodePage();
            QuickLaunchFlags.clearIbonPage();
            QuickLaunchFlags.clearExpiredBrandPage();
            QuickLaunchFlags.clearVirtualTryonFilterPage();
        }
    }

    /**
     * The consultation (brand kiosk) mode: on while the server's consultation setting is stored, with
     * the brand's language, expiry, logos, watermark and the web pages it downloaded.
     */
    public static final class QuickLaunchFlags {

        private QuickLaunchFlags() {
        }

        public static boolean isConsultationMode() {
            // Tests only the raw stored text, so any non-empty setting turns consultation mode on,
            // even one that setting() cannot parse.
            return !TextUtils.isEmpty(getString("LAUNCH_SETTING"));
        }

        /** A value of the stored consultation setting (the brand's, as the server sent it); "" when it has none. */
        private static String setting(String name) {
            try {
                // Parses the stored JSON on every call; an empty string parses to JsonNull, whose
                // getAsJsonObject throws IllegalStateException, caught below.
                com.google.gson.JsonElement value = com.google.gson.JsonParser.parseString(getLaunchSetting()).getAsJsonObject().get(name);
                // A missing or JSON null field gives empty; getAsString turns numbers and booleans
                // into text, while an object or array field can throw.
                return value == null || value.isJsonNull() ? "" : value.getAsString();
            } catch (RuntimeException e) {
                return "";
            }
        }

        public static boolean isForceDisabled() {
            return getBoolean("QUICK_LAUNCH_FORCE_DISABLED");
        }

        public static boolean isSkuTestMode() {
            return getBoolean("SKU_TEST_MODE");
        }

        public static String getLanguage() {
            // Empty when no setting is stored or it has no language field.
            return setting("language");
        }

        /** When the consultation trial ends, in milliseconds; 0 when it never does. */
        public static long getExpiryTime() {
            // Kept under its own key, not read from the setting JSON.
            return preferences().getLong("CONSULTATION_EXPIRY_TIME", 0L);
        }

        public static void setExpiryTime(long time) {
            preferences().edit().putLong("CONSULTATION_EXPIRY_TIME", time).apply();
        }

        public static void setBrandId(String brandId) {
            putString("CONSULTATION_BRAND_ID", brandId);
        }

        public static String getBrandId() {
            return getString("CONSULTATION_BRAND_ID");
        }

        public static boolean isInBrandMode() {
            // Depends only on the stored brand id, not on whether a consultation setting is
            // stored.
            return !TextUtils.isEmpty(getBrandId());
        }

        public static String getCountryCode() {
            return setting("countryCode");
        }

        public static String getSessionKey() {
            return setting("sessionKey");
        }

        public static String getIconLink() {
            return setting("iconLink");
        }

        public static boolean hideOtherApps() {
            // Boolean.parseBoolean is true only for the text true in any letter case, so an empty
            // or missing field counts as false.
            return Boolean.parseBoolean(setting("hideOtherApps"));
        }

        public static boolean isCollageEnabled() {
            return Boolean.parseBoolean(setting("collageEnabled"));
        }

        public static boolean isFullCollage() {
            return Boolean.parseBoolean(setting("fullCollage"));
        }

        public static boolean isConsultationLogEnabled() {
            return Boolean.parseBoolean(setting("consultationLogEnabled"));
        }

        public static boolean useAlternateBannerCache() {
            return getBoolean("ALTERNATE_BANNER_CACHE");
        }

        public static String getLogoPath() {
            return getString("CONSULTATION_LOGO_PATH");
        }

        public static String getWatermarkPath() {
            return getString("CONSULTATION_WATERMARK_PATH");
        }

        public static void setWatermarkPath(String path) {
            putString("CONSULTATION_WATERMARK_PATH", path);
        }

        public static boolean isWatermarkEnabled() {
            // Enabled whenever a path is stored; the file itself is not checked.
            return !TextUtils.isEmpty(getWatermarkPath());
        }

        public static String getBrandWatermarkUri() {
            return isWatermarkEnabled() ? Uri.fromFile(new File(getWatermarkPath())).toString() : "";
        }

        public static String getCoBrandingLogoPath() {
            return getString("CO_BRANDING_LOGO_PATH");
        }

        public static void setCoBrandingLogoPath(String path) {
            putString("CO_BRANDING_LOGO_PATH", path);
        }

        public static String getCustomerLogoMap() {
            return getString("CUSTOMER_LOGO_MAP");
        }

        public static void setCustomerLogoMap(String json) {
            putString("CUSTOMER_LOGO_MAP", json);
        }

        public static String getSkuSeriesLogoMap() {
            return getString("SKU_SERIES_LOGO_MAP");
        }

        public static void setSkuSeriesLogoMap(String json) {
            putString("SKU_SERIES_LOGO_MAP", json);
        }

        public static String getSkuSeriesLogoPaths() {
            return getString("SKU_SERIES_LOGO_PATHS");
        }

        public static String getFilterCachePath() {
            return getString("FILTER_CACHE_PATH");
        }

        public static void setFilterCachePath(String path) {
            putString("FILTER_CACHE_PATH", path);
        }

        public static void clearFilterCachePath() {
            remove("FILTER_CACHE_PATH");
        }

        // The consultation web pages, downloaded into files: their urls
        public static String getSharePage() {
            return getString("SHARE_PAGE");
        }

        public static void setSharePage(String url) {
            putString("SHARE_PAGE", url);
        }

        public static void clearSharePage() {
            remove("SHARE_PAGE");
        }

        public static String getQrCodePage() {
            return getString("QR_CODE_PAGE");
        }

        public static void setQrCodePage(String url) {
            putString("QR_CODE_PAGE", url);
        }

        public static void clearQrCodePage() {
            remove("QR_CODE_PAGE");
        }

        public static String getIbonPage() {
            return getString("IBON_PAGE");
        }

        public static void setIbonPage(String url) {
            putString("IBON_PAGE", url);
        }

        public static void clearIbonPage() {
            remove("IBON_PAGE");
        }

        public static String getExpiredBrandPage() {
            return getString("EXPIRED_BRAND_PAGE");
        }

        public static void setExpiredBrandPage(String url) {
            putString("EXPIRED_BRAND_PAGE", url);
        }

        public static void clearExpiredBrandPage() {
            remove("EXPIRED_BRAND_PAGE");
        }

        public static String getVirtualTryonFilterPage() {
            return getString("VIRTUAL_TRYON_FILTER_PAGE");
        }

        public static void setVirtualTryonFilterPage(String url) {
            putString("VIRTUAL_TRYON_FILTER_PAGE", url);
        }

        public static void clearVirtualTryonFilterPage() {
            remove("VIRTUAL_TRYON_FILTER_PAGE");
        }

        public static String getPromotionPage(String pageName) {
            return getString("PROMOTION_PAGE_" + pageName);
        }

        public static void setPromotionPage(String pageName, String url) {
            putString("PROMOTION_PAGE_" + pageName, url);
        }

        public static void clearPromotionPage(String pageName) {
            remove("PROMOTION_PAGE_" + pageName);
        }
    }

    /** The device benchmark that the cameras run once: whether it ran and whether its result is reported. */
    public static final class QuickLaunchHelper {

        private QuickLaunchHelper() {
        }

        public static boolean isBenchmarkDone() {
            return getBoolean("BENCHMARK_DONE");
        }

        /** Marks the benchmark run; its result waits to be reported. */
        public static void setBenchmarkDone() {
            // One edit sets both flags, so the result is pending from the moment the benchmark
            // counts as done.
            preferences().edit().putBoolean("BENCHMARK_DONE", true).putBoolean("BENCHMARK_RESULT_PENDING", true).apply();
        }

        public static boolean isResultPending() {
            return getBoolean("BENCHMARK_RESULT_PENDING");
        }

        public static void markResultReported() {
            // Clears only the pending flag; BENCHMARK_DONE stays true.
            putBoolean("BENCHMARK_RESULT_PENDING", false);
        }

        /** The benchmark level of the front camera; below 10 counts as a low-spec device. */
        public static float getFrontCameraLevel() {
            // 0 until setFrontLevel stores a value, which falls below that limit.
            return preferences().getFloat("BENCHMARK_FRONT_LEVEL", 0f);
        }

        public static void setFrontLevel(float level) {
            preferences().edit().putFloat("BENCHMARK_FRONT_LEVEL", level).apply();
        }

        public static float getBackCameraLevel() {
            return preferences().getFloat("BENCHMARK_BACK_LEVEL", 0f);
        }

        public static void setBackLevel(float level) {
            preferences().edit().putFloat("BENCHMARK_BACK_LEVEL", level).apply();
        }

        /** The frame rates that the benchmark measured (-1 before it ran), with the size it drew at. */
        public static void setBenchmark(Resolution size, float cpuFps, float gpuFps) {
            // The size and the two rates go in two separate edits, each applied on its own.
            setBenchmarkSize(size);
            preferences().edit().putFloat("BENCHMARK_CPU_FPS", cpuFps).putFloat("BENCHMARK_GPU_FPS", gpuFps).apply();
        }

        public static float getCpuBenchmark() {
            // -1 when no measurement is stored.
            return preferences().getFloat("BENCHMARK_CPU_FPS", -1f);
        }

        public static float getGpuBenchmark() {
            return preferences().getFloat("BENCHMARK_GPU_FPS", -1f);
        }

        public static void setBenchmarkSize(Resolution size) {
            // Width and height are written together in one edit.
            preferences().edit().putInt("BENCHMARK_WIDTH", size.getWidth()).putInt("BENCHMARK_HEIGHT", size.getHeight()).apply();
        }

        /** The size the benchmark drew at; 0 x 0 before it ran. */
        public static Resolution getBenchmarkSize() {
            // Width and height are two keys, and either one missing reads as 0.
            return new Resolution(preferences().getInt("BENCHMARK_WIDTH", 0), preferences().getInt("BENCHMARK_HEIGHT", 0));
        }

        /** Where the cloud benchmark's result came from. */
        public static void setCloudBenchmark(String source) {
            putString("CLOUD_BENCHMARK", source);
        }

        /** The memory the device has free now, in MB. */
        public static float getAvailableMemory() {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) Globals.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            // Reads the live system value, not the preference file; availMem is in bytes, so
            // dividing by 1024 twice gives MB, e.g. 2147483648 bytes gives 2048.0.
            return info.availMem / (1024f * 1024f);
        }
    }

    /** The launch configuration's values. */
    public static final class CfgUtility {

        private CfgUtility() {
        }

        /** The product whose shades the live camera lists alone; empty when none is set. */
        public static String getProductIdByShading() {
            return getString("PRODUCT_ID_BY_SHADING");
        }
    }
}
