/*
 * Wraps one private SharedPreferences file, reached through the app-wide Globals context, with
 * typed getters and setters keyed by fixed strings. Every write goes through apply, which updates
 * the in-memory copy at once and writes to disk in the background. The one exception is
 * clearPreferences, which commits before returning. String lists are kept as JSON arrays through
 * Gson. Several keys take a suffix (a category, ad unit, user id or beauty mode), so one kind of
 * value spreads over many entries. Each getter carries its own default, so a key never written
 * reads as that default rather than failing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.abtest.ABTestController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.PhotoQuality;

/** The app's settings and the flags it keeps between runs, in one preference file. */
public final class PreferenceHelper {

    /**
     * File name shared by every accessor here; LookPanelPreference and QuickLaunchPreferenceHelper
     * keep separate files.
     */
    private static final String NAME = "YouCamMakeupPreference";
    /**
     * Gson instances can be reused across calls and threads, so the list helpers share this one.
     */
    private static final Gson GSON = new Gson();
    /**
     * Share-page count the rating prompt first waits for; updateRatingThreshold doubles the stored
     * value from here, giving 3, 6, 12 and so on.
     */
    private static final int FIRST_RATING_THRESHOLD = 3;

    private PreferenceHelper() {
    }

    /** The skin care intro's A/B test group this device fell into; UNDEFINED before it was drawn. */
    public static ABTestController.ABTestSkinCareIntro getSkinCareIntro() {
        // The default passed is UNDEFINED's own stored string, so a device with no entry goes
        // through the same fromValue mapping as one with a stored group.
        return ABTestController.ABTestSkinCareIntro.fromValue(getString("SKIN_CARE_INTRO", ABTestController.ABTestSkinCareIntro.UNDEFINED.getValue()));
    }

    public static void setSkinCareIntro(ABTestController.ABTestSkinCareIntro value) {
        // Stores the group's string value rather than the enum name, so the getter must map it
        // back through fromValue.
        setString("SKIN_CARE_INTRO", value.getValue());
    }

    /**
     * Package-private so other code in this package reaches the same file; Android caches the
     * object per name, so calling this on each access does not reread the file.
     */
    static SharedPreferences preferences() {
        return Globals.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        // apply changes memory at once and writes the file in the background, so a read right
        // after sees the new value, but a process killed before the write lands can lose it.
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
        // With nothing stored and defaultValue 0 the key becomes 1; a stored 4 becomes 5 whatever
        // default is given.
        putInt(key, getInt(key, defaultValue) + 1);
    }

    public static float getFloat(String key, float defaultValue) {
        return preferences().getFloat(key, defaultValue);
    }

    /**
     * Despite its name this stores a float; setTemplateVersion is its caller here.
     */
    public static void put(String key, float value) {
        preferences().edit().putFloat(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    /**
     * After removal every getter for the key returns its default again.
     */
    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    private static List<String> getStringList(String key) {
        // A missing key reads as the text of an empty JSON array; a stored JSON null makes
        // fromJson return null, and malformed text throws JsonSyntaxException.
        List<String> list = GSON.fromJson(getString(key, "[]"), new TypeToken<List<String>>() {
        }.getType());
        // Turns a null parse into an empty list; each call returns a new mutable list, so callers
        // such as removeCollectionGuid can edit it and write it back.
        return list != null ? list : new ArrayList<String>();
    }

    private static void putStringList(String key, List<String> list) {
        // Written as a JSON array; a null list becomes the text null, which getStringList reads
        // back as empty.
        setString(key, GSON.toJson(list));
    }

    /** Removes every setting, as when the user clears the app's data. */
    /** The content version of the collage templates downloaded last; empty before any. */
    public static String getCollageTemplateVersion() {
        return getString("COLLAGE_TEMPLATE_VERSION", "");
    }

    /** The id of the collage template kept for the Ibon collage page; empty when none is kept. */
    public static String getCollageTemplateId() {
        return getString("COLLAGE_TEMPLATE_ID", "");
    }

    public static void setCollageTemplateVersion(String version) {
        setString("COLLAGE_TEMPLATE_VERSION", version);
    }

    public static void clearPreferences() {
        // commit empties the file on disk before returning; afterwards every getter reads its
        // default and isFirstLaunch is true again.
        preferences().edit().clear().commit();
    }

    public static boolean isFirstLaunch() {
        // True until initDefaultSettings stores FIRST_LAUNCH_DONE, and again after
        // clearPreferences.
        return !getBoolean("FIRST_LAUNCH_DONE", false);
    }

    public static void initCameraSettings() {
        // Stores the same values the camera getters already default to (front camera, voice on),
        // so the keys then exist explicitly.
        putBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false);
        putBoolean("CAMERA_SETTING_VOICE_ENABLED", true);
    }

    /** Stores the first launch's defaults; after it isFirstLaunch is false. */
    public static void initDefaultSettings() {
        // Push and watermark get true, matching their getters' defaults; the three puts are
        // separate edits, each applied on its own.
        putBoolean("PUSH_NOTIFICATION_ENABLED", true);
        putBoolean("WATERMARK_ENABLED", true);
        putBoolean("FIRST_LAUNCH_DONE", true);
    }

    public static String getLastLaunchTime() {
        return getString("LAST_LAUNCH_TIME", "");
    }

    public static boolean isPushNotificationEnabled() {
        return getBoolean("PUSH_NOTIFICATION_ENABLED", true);
    }

    public static void setPushNotificationEnabled(boolean enabled) {
        putBoolean("PUSH_NOTIFICATION_ENABLED", enabled);
    }

    // Camera and skin care settings
    public static boolean getFacingBackDefault() {
        // false means the front camera; the key is the one initCameraSettings writes.
        return getBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false);
    }

    public static boolean isVoiceEnabled() {
        return getBoolean("CAMERA_SETTING_VOICE_ENABLED", true);
    }

    /**
     * The four skin effects default to on, so each stays on until its key is stored as false.
     */
    public static boolean isSkinToneEnabled() {
        return getBoolean("SKIN_TONE_ENABLED", true);
    }

    public static boolean isSofteningEnabled() {
        return getBoolean("SKIN_SOFTENING_ENABLED", true);
    }

    public static boolean isBrighteningEnabled() {
        return getBoolean("SKIN_BRIGHTENING_ENABLED", true);
    }

    public static boolean isSharpeningEnabled() {
        return getBoolean("SKIN_SHARPENING_ENABLED", true);
    }

    public static boolean isSkinCareTutorialShown() {
        return getBoolean("SKIN_CARE_TUTORIAL_SHOWN", false);
    }

    public static void setSkinCareTutorialShown(boolean shown) {
        putBoolean("SKIN_CARE_TUTORIAL_SHOWN", shown);
    }

    public static boolean isSoundWarningShown() {
        return getBoolean("SOUND_WARNING_SHOWN", false);
    }

    public static void setSoundWarningShown(boolean shown) {
        putBoolean("SOUND_WARNING_SHOWN", shown);
    }

    public static boolean isSkinCareIntroSaved() {
        return getBoolean("SKIN_CARE_INTRO_SAVED", false);
    }

    public static void setSkinCareIntroSaved(boolean saved) {
        putBoolean("SKIN_CARE_INTRO_SAVED", saved);
    }

    public static boolean isDevicePerformanceChecked() {
        return getBoolean("DEVICE_PERFORMANCE_CHECKED", false);
    }

    public static void setDevicePerformanceChecked() {
        // Only ever stores true; the flag goes back to false only through remove or
        // clearPreferences.
        putBoolean("DEVICE_PERFORMANCE_CHECKED", true);
    }

    public static boolean isHighPerformanceDevice() {
        return getBoolean("HIGH_PERFORMANCE_DEVICE", false);
    }

    public static void setHighPerformanceDevice(boolean highPerformance) {
        putBoolean("HIGH_PERFORMANCE_DEVICE", highPerformance);
    }

    /** The photo quality chosen in the settings; high until one is chosen. */
    public static PhotoQuality getPhotoQuality() {
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // PhotoQuality constant.
        return PhotoQuality.valueOf(getString("PHOTO_QUALITY", PhotoQuality.HIGH.name()));
    }

    public static void setPhotoQuality(PhotoQuality quality) {
        // Stores name(), the form that valueOf reads back.
        setString("PHOTO_QUALITY", quality.name());
    }

    public static boolean hasUltraHighFailedOnce() {
        return getBoolean("ULTRA_HIGH_FAILED_ONCE", false);
    }

    /** An export (applyEffect) has started and not finished yet. */
    public static void markExportStarted() {
        // Paired with markExportFinished; a true value left stored means the last started export
        // never reached that call.
        putBoolean("EXPORT_STARTED", true);
    }

    public static void markExportFinished() {
        putBoolean("EXPORT_STARTED", false);
    }

    public static String getPqValue() {
        return getString("PQ_VALUE", "");
    }

    public static boolean hasCustomLevel() {
        // Tells a stored 0 apart from no entry, which getCustomLevel cannot, since both read as 0.
        return preferences().contains("CUSTOM_LEVEL");
    }

    public static int getCustomLevel() {
        return getInt("CUSTOM_LEVEL", 0);
    }

    public static void setAiCamFirstLaunch(boolean firstLaunch) {
        putBoolean("AI_CAM_FIRST_LAUNCH", firstLaunch);
    }

    public static void setBarcodeFlag(boolean flag) {
        putBoolean("BARCODE_FLAG", flag);
    }

    public static void setCameraHintShown(boolean shown) {
        putBoolean("CAMERA_HINT_SHOWN", shown);
    }

    public static void setHairCamLaunched(boolean launched) {
        putBoolean("HAIR_CAM_LAUNCHED", launched);
    }

    public static boolean hasTriedMoreCam() {
        // Reads the key that setHairCamLaunched writes, so it turns true after that call stores
        // true.
        return getBoolean("HAIR_CAM_LAUNCHED", false);
    }

    /** Stores the category's name, for the live camera to open it again. */
    public static void setLastLiveCategory(Enum<?> category) {
        // Only the constant's name is kept, not its enum type, so a reader must know which enum to
        // pass it to.
        setString("LAST_LIVE_CATEGORY", category.name());
    }

    // Watermark
    public static boolean isWatermarkEnabled() {
        return getBoolean("WATERMARK_ENABLED", true);
    }

    public static int getWatermarkIndex() {
        return getInt("WATERMARK_INDEX", 0);
    }

    public static void setWatermarkIndex(int index) {
        putInt("WATERMARK_INDEX", index);
    }

    // Rating prompt: each share page counts; at the threshold the prompt shows and the threshold doubles.
    public static boolean isRatingCountEnabled() {
        // Counting stays on until HAS_RATE_THIS_APP is stored as true.
        return !getBoolean("HAS_RATE_THIS_APP", false);
    }

    public static int getRatingCount() {
        return getInt("RATING_COUNT", 0);
    }

    public static void setRatingCount(int count) {
        putInt("RATING_COUNT", count);
    }

    public static int getRatingThreshold() {
        // Falls back to 3 until updateRatingThreshold first stores a value.
        return getInt("RATING_THRESHOLD", FIRST_RATING_THRESHOLD);
    }

    public static void updateRatingThreshold() {
        // Doubles whatever threshold is current: 3 becomes 6, then 12, then 24; the stored count
        // is left as it is.
        putInt("RATING_THRESHOLD", getRatingThreshold() * 2);
    }

    public static void setRatingShown() {
        // Stores the wall-clock time in milliseconds since the epoch.
        putLong("RATING_SHOWN_TIME", System.currentTimeMillis());
    }

    public static boolean getDisplayRateUs() {
        // With a count of 5 and the first threshold of 3 this is true; after one doubling to 6 it
        // stays false until the count reaches 6.
        return getRatingCount() >= getRatingThreshold();
    }

    // Versions and update notice
    public static String getVersion() {
        return getString("VERSION", "");
    }

    public static void setVersion(String version) {
        setString("VERSION", version);
    }

    public static void setVersionInfo(String versionInfo) {
        setString("VERSION_INFO", versionInfo);
    }

    public static void setLatestVersion(String version) {
        setString("LATEST_VERSION", version);
    }

    public static void setUpdateInfo(String updateInfo) {
        setString("UPDATE_INFO", updateInfo);
    }

    public static long getUpgradeNoticeShowCount() {
        return getLong("UPGRADE_NOTICE_SHOW_COUNT", 0L);
    }

    public static void increaseUpgradeNoticeShowCount() {
        // Read, add one, write back; 0 before the first notice, so the first call stores 1.
        putLong("UPGRADE_NOTICE_SHOW_COUNT", getUpgradeNoticeShowCount() + 1);
    }

    public static long getUpgradeNoticeLastShowTime() {
        return getLong("UPGRADE_NOTICE_LAST_SHOW_TIME", 0L);
    }

    public static void setUpgradeNoticeLastShowTime(long time) {
        putLong("UPGRADE_NOTICE_LAST_SHOW_TIME", time);
    }

    public static float getTemplateVersion(float defaultValue) {
        // The caller supplies the default, so a fresh install reads whatever value the caller
        // passes.
        return getFloat("TEMPLATE_VERSION", defaultValue);
    }

    public static void setTemplateVersion(float version) {
        put("TEMPLATE_VERSION", version);
    }

    public static int getLastCategoryVersion(int defaultValue) {
        return getInt("LAST_CATEGORY_VERSION", defaultValue);
    }

    public static void setLastCategoryVersion(int version) {
        putInt("LAST_CATEGORY_VERSION", version);
    }

    public static long getStatusTimestamp(long defaultValue) {
        return getLong("STATUS_TIMESTAMP", defaultValue);
    }

    public static void setStatusTimestamp(long timestamp) {
        putLong("STATUS_TIMESTAMP", timestamp);
    }

    public static void setNoticeLastModified(long lastModified) {
        putLong("NOTICE_LAST_MODIFIED", lastModified);
    }

    // Beauty tips
    public static void removeBeautyCategoryLastModified(String categoryKey) {
        // Keys are a fixed prefix plus the category key, so category x uses
        // BEAUTY_CATEGORY_LAST_MODIFIED_x.
        remove("BEAUTY_CATEGORY_LAST_MODIFIED_" + categoryKey);
    }

    public static long getFilmTotalCount(long categoryKey, long defaultValue) {
        // Here the category key is a long, so category 12 uses BEAUTY_FILM_TOTAL_COUNT_12; the
        // film version keys take a String instead.
        return getLong("BEAUTY_FILM_TOTAL_COUNT_" + categoryKey, defaultValue);
    }

    public static void setFilmTotalCount(long categoryKey, long totalCount) {
        putLong("BEAUTY_FILM_TOTAL_COUNT_" + categoryKey, totalCount);
    }

    public static void removeBeautyFilmTotalCount(long categoryKey) {
        remove("BEAUTY_FILM_TOTAL_COUNT_" + categoryKey);
    }

    public static long getFilmVersion(String categoryKey, long defaultValue) {
        return getLong("BEAUTY_FILM_VERSION_" + categoryKey, defaultValue);
    }

    public static void setFilmVersion(String categoryKey, long version) {
        putLong("BEAUTY_FILM_VERSION_" + categoryKey, version);
    }

    // Launcher banners and ads
    public static List<String> getShownLauncherBannerIds() {
        return getStringList("SHOWN_LAUNCHER_BANNER_IDS");
    }

    public static void addShownLauncherBannerIds(String[] bannerIds) {
        // Starts from the stored ids so earlier entries keep their first position; LinkedHashSet
        // drops duplicates while keeping insertion order.
        LinkedHashSet<String> ids = new LinkedHashSet<>(getShownLauncherBannerIds());
        // Stored [a, b] plus new [b, c] gives [a, b, c]; a null array throws from Arrays.asList.
        ids.addAll(Arrays.asList(bannerIds));
        // Copied into an ArrayList so Gson writes a plain JSON array in the set's order.
        putStringList("SHOWN_LAUNCHER_BANNER_IDS", new ArrayList<>(ids));
        // The last id of this call becomes the last seen one even when it was already stored; an
        // empty array still rewrites the list but leaves the last seen id as it was.
        if (bannerIds.length > 0)
            setString("LAUNCHER_BANNER_LAST_SEEN_ID", bannerIds[bannerIds.length - 1]);
    }

    public static void clearShownLauncherBannerIds() {
        remove("SHOWN_LAUNCHER_BANNER_IDS");
    }

    public static String getLauncherBannerLastSeenId() {
        return getString("LAUNCHER_BANNER_LAST_SEEN_ID", "");
    }

    public static boolean isLauncherBannerRacingMode() {
        return getBoolean("LAUNCHER_BANNER_RACING_MODE", false);
    }

    public static void setLauncherBannerRacingMode(boolean racingMode) {
        putBoolean("LAUNCHER_BANNER_RACING_MODE", racingMode);
    }

    public static void resetLauncherBannerState() {
        // Afterwards the shown ids read as an empty list, the last seen id as empty and racing
        // mode as false.
        clearShownLauncherBannerIds();
        remove("LAUNCHER_BANNER_LAST_SEEN_ID");
        remove("LAUNCHER_BANNER_RACING_MODE");
    }

    public static int getAdShowCount(String adUnitId) {
        return getInt("AD_SHOW_COUNT_" + adUnitId, 0);
    }

    public static void resetAdState(String adUnitId) {
        // Removing the key reads back the same as storing 0, since the getter defaults to 0.
        remove("AD_SHOW_COUNT_" + adUnitId);
    }

    // Looks, collections and red dots
    public static List<String> getCollectionOrder() {
        return getStringList("COLLECTION_ORDER");
    }

    public static void removeCollectionGuid(String collectionGuid) {
        // A fresh copy of the stored list, so editing it changes nothing until it is written back.
        List<String> order = getCollectionOrder();
        // List.remove drops only the first matching guid and returns false when it is absent, in
        // which case nothing is written.
        if (order.remove(collectionGuid))
            putStringList("COLLECTION_ORDER", order);
    }

    public static List<String> getInplacePromoteCollection() {
        return getStringList("INPLACE_PROMOTE_COLLECTION");
    }

    public static String getPremiumMetadataJson() {
        return getString("PREMIUM_METADATA_JSON", "");
    }

    public static boolean isPremiumCollectionsVisited() {
        return getBoolean("PREMIUM_COLLECTIONS_VISITED", false);
    }

    public static boolean isPremiumTabClicked() {
        return getBoolean("PREMIUM_TAB_CLICKED", false);
    }

    public static void setPremiumTabClicked(boolean clicked) {
        putBoolean("PREMIUM_TAB_CLICKED", clicked);
    }

    public static boolean hasSeenMyLooks() {
        return getBoolean("HAS_SEEN_MY_LOOKS", false);
    }

    public static boolean shouldShowFavoriteRedDot() {
        return getBoolean("SHOW_FAVORITE_RED_DOT", false);
    }

    public static void setShowFavoriteRedDot(boolean show) {
        putBoolean("SHOW_FAVORITE_RED_DOT", show);
    }

    public static void setFavoriteLooksUpdated(boolean updated) {
        putBoolean("FAVORITE_LOOKS_UPDATED", updated);
    }

    public static void setLiveLookRedDot(boolean show) {
        putBoolean("LIVE_LOOK_RED_DOT", show);
    }

    public static boolean isLipstickCategoryClicked() {
        return getBoolean("LIPSTICK_CATEGORY_CLICKED", false);
    }

    public static void setLipstickCategoryClicked(boolean clicked) {
        putBoolean("LIPSTICK_CATEGORY_CLICKED", clicked);
    }

    public static long getLipstickCategoryHintCount() {
        return getLong("LIPSTICK_CATEGORY_HINT_COUNT", 0L);
    }

    public static void increaseLipstickCategoryHintCount() {
        putLong("LIPSTICK_CATEGORY_HINT_COUNT", getLipstickCategoryHintCount() + 1);
    }

    // The same keys that SkuPanel writes itself
    public static void setBrandIconClicked(boolean clicked) {
        putBoolean("IS_BRAND_ICON_CLICK", clicked);
    }

    public static void setBrandIconClicked(BeautyMode beautyMode, boolean clicked) {
        // The mode joins the key through its toString, so each mode gets its own entry, separate
        // from the plain IS_BRAND_ICON_CLICK key of the other overload.
        putBoolean("IS_BRAND_ICON_CLICK_" + beautyMode, clicked);
    }

    public static boolean isBrandIconClicked(BeautyMode beautyMode) {
        return getBoolean("IS_BRAND_ICON_CLICK_" + beautyMode, false);
    }

    // SKU logos
    public static String getCustomerLogoPaths() {
        return getString("CUSTOMER_LOGO_PATHS", "");
    }

    public static void setCustomerLogoPaths(String json) {
        setString("CUSTOMER_LOGO_PATHS", json);
    }

    public static String getSkuSeriesLogoPaths() {
        return getString("SKU_SERIES_LOGO_PATHS", "");
    }

    public static void setSkuSeriesLogoPaths(String json) {
        setString("SKU_SERIES_LOGO_PATHS", json);
    }

    public static String getSkuSeriesLogoUrls() {
        return getString("SKU_SERIES_LOGO_URLS", "");
    }

    // Account, consultation and video consultation
    public static String getCountryCode() {
        return getString("COUNTRY_CODE", "");
    }

    public static String getLastUserId() {
        return getString("LAST_USER_ID", "");
    }

    public static void setLastUserId(String userId) {
        setString("LAST_USER_ID", userId);
    }

    public static String getIbonUrl() {
        return getString("IBON_URL", "");
    }

    public static void removeIbonHtmlPackUrl() {
        remove("IBON_HTML_PACK_URL");
    }

    public static Boolean isCMDeviceStatusCorrect() {
        // The boxed result comes from a primitive read with default true, so it is never null.
        return getBoolean("CM_DEVICE_STATUS_CORRECT", true);
    }

    public static void setCMDeviceStatusCorrect(Boolean correct) {
        // The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
        putBoolean("CM_DEVICE_STATUS_CORRECT", correct);
    }

    public static String getResultPageRelyingPartyId() {
        return getString("RESULT_PAGE_RELYING_PARTY_ID", "");
    }

    public static String getResultPageSceneCode() {
        return getString("RESULT_PAGE_SCENE_CODE", "");
    }

    public static List<String> getResultPageSkuGuids() {
        return getStringList("RESULT_PAGE_SKU_GUIDS");
    }

    public static int getConsultationEnterTimes(long userId) {
        // One counter per user id: user 42 uses CONSULTATION_ENTER_TIMES_42.
        return getInt("CONSULTATION_ENTER_TIMES_" + userId, 0);
    }

    public static void increaseConsultationEnterTimes(long userId) {
        // Starts from 0, so the first call for a user stores 1.
        putInt("CONSULTATION_ENTER_TIMES_" + userId, getConsultationEnterTimes(userId) + 1);
    }

    public static boolean hasRecentCallBadge(long userId) {
        return getBoolean("RECENT_CALL_BADGE_" + userId, false);
    }

    public static void setRecentCallBadge(long userId, boolean show) {
        putBoolean("RECENT_CALL_BADGE_" + userId, show);
    }

    public static boolean isRemindMePopupHidden() {
        return getBoolean("REMIND_ME_POPUP_HIDDEN", false);
    }

    public static void setRemindMePopupHidden(boolean hidden) {
        putBoolean("REMIND_ME_POPUP_HIDDEN", hidden);
    }

    public static long getPocBrandClickTime() {
        return getLong("POC_BRAND_CLICK_TIME", 0L);
    }

    public static void setPocBrandClickTime(long time) {
        putLong("POC_BRAND_CLICK_TIME", time);
    }

    public static welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuRecorder getSkuRecorder() {
        // Builds a new recorder from the stored language list on each call; with no entry it gets
        // an empty list.
        return new welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuRecorder(getStringList("SKU_LANGUAGES"));
    }

    public static void setSkuRecorder(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuRecorder recorder) {
        // Copies the languages into an ArrayList so Gson writes them as a plain JSON array that
        // getStringList can read back.
        putStringList("SKU_LANGUAGES", new ArrayList<>(recorder.getLanguages()));
    }
}
