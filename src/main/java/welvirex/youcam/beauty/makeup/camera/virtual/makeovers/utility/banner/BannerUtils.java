/*
 * Fetches banner responses, downloads each banner's image zip, and keeps the per-key item history
 * that BannerPreferences stores. fetchBanners asks the network for a type's response, then clears
 * the type's pending entry, then calls processBanners. processBanners compares each item's id and
 * version with the saved history and with the banner_16to9 file on disk, starts downloads for new
 * or changed items, and saves the merged history. The static pendingDownloads map is shared by the
 * fetch callbacks and downloadBanner and is guarded by synchronizing on itself, so one id is never
 * downloaded twice at once. The class also tracks locale changes, filters expired items out of
 * stored results, and clamps rotation periods.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner;

import com.pf.common.utility.FileUtils;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BannerResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

import org.apache.commons.io.FilenameUtils;

/**
 * General utility methods for Banner.
 */
public class BannerUtils {

    /**
     * HTML escaping is off, so characters such as < > & = stay literal in the JSON written to
     * preferences.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    static boolean enabled = true;

    /**
     * Stores the current language and country and clears all saved banner results and histories.
     */
    static void saveCurrentLocale() {
        // The locale is stored first and clearAll runs after, so a later isLocaleChanged compares
        // against these values while old results and histories are gone.
        BannerPreferences.setLanguage(Value.getLocale());
        BannerPreferences.setCountry(CountryPrefs.getCountryCode());
        BannerPreferences.clearAll();
    }

    /**
     * Get the directory of Banner control file.
     */
    static String getBannerControlDir() {
        try {
            // The path ends with a separator, which processBanners relies on when it appends an
            // item id directly.
            StringBuilder builder  = new StringBuilder()
                    .append(Globals.getInstance().getApplicationContext().getExternalFilesDir(null))
                    .append(File.separator)
                    .append("banner_control")
                    .append(File.separator)
                    ;
            File controlFileDir = new File(builder.toString());
            // Returns null when the folder is missing and cannot be created, and also on any
            // exception, so callers must check for null or empty.
            if (!controlFileDir.exists() && !controlFileDir.mkdirs()) {
                return null;
            }
            return builder.toString();
        } catch (Exception e) {
            Log.error("BannerUtils", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Remove the downloaded banner images in the local folder.
     */
    static void clearBannerImages() {
        try {
            // Deletes the separate banner_image folder; clearBanners does not call this.
            String imagePath = Globals.getInstance().getApplicationContext().getExternalFilesDir(null) + File.separator
                    + "banner_image" + File.separator;
            File imageDir = new File(imagePath);
            FileUtils.deleteRecursively(imageDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean isLocaleChanged() {
        String previousLanguage = BannerPreferences.getLanguage();
        String currentLanguage = Value.getLocale();
        String previousCountry = BannerPreferences.getCountry();
        String currentCountry = CountryPrefs.getCountryCode();

        // An empty current value counts as unchanged. For example, saved "en" with current ""
        // gives false. Saved "en" with current "fr" gives true, whatever the country.
        return !(TextUtils.isEmpty(currentLanguage) || currentLanguage.equals(previousLanguage))
                || !(TextUtils.isEmpty(currentCountry) || currentCountry.equals(previousCountry))
                ;
    }

    /**
     * Convert JSON string into an array list of BannerItem.
     */
    static ArrayList<BannerGroup.BannerItem> parseBannerItems(String json) {
        ArrayList<BannerGroup.BannerItem> list = null;
        try {
            // Any parse failure is swallowed, and null or empty output becomes a new empty list,
            // so callers never get null.
            list = gson.fromJson(json, new TypeToken<List<BannerGroup.BannerItem>>() {}.getType());
        } catch (Exception ignore) {
        }
        return CollectionUtils.isEmpty(list) ? new ArrayList<BannerGroup.BannerItem>() : list;
    }

    /**
     * Convert JSON string into Banner Response.
     */
    static BannerResponse parseResponse(String json) {
        BannerResponse response = null;
        try {
            // Returns null when the JSON cannot be parsed, which getRotationPeriod and
            // needsRefresh both handle.
            response = gson.fromJson(json, BannerResponse.class);
        } catch (Exception ignore) {
        }
        return response;
    }

    static Map<String, List<BannerGroup.BannerItem>> parseBannerMap(String json) {
        Map<String, List<BannerGroup.BannerItem>> map;
        try {
            map = gson.fromJson(json, new TypeToken<Map<String, List<BannerGroup.BannerItem>>>() {}.getType());
        } catch (Exception e) {
          // A malformed string yields an empty immutable map, so callers must not add to the
          // result.
          map = Collections.emptyMap();
        }
        return map;
    }

    static void cacheActiveBanners(String key) {
        // Filter Expired
        ArrayList<BannerGroup.BannerItem> history = BannerPreferences.getHistory(key);
        // The active list is built from the saved history, not from the items in the stored
        // result.
        String json = filterExpired(history, BannerPreferences.getResult(key));
        // Save Active Banners
        if (!TextUtils.isEmpty(json)) {
            BannerPreferences.saveResult(key, json);
        }
    }

    /**
     * Filters out the expired banner items.
     * @return null for no items, an empty string if nothing expired or no result is stored, else
     * the stored result with the remaining items as its first group's banners
     */
    private static String filterExpired(ArrayList<BannerGroup.BannerItem> allBannerItems, BannerResponse stored) {
        if (CollectionUtils.isEmpty(allBannerItems)) {
            return null;
        }
        // Works on a copy so the loop over the original can remove from it safely. remove(Object)
        // drops the first element equal to the expired item.
        ArrayList<BannerGroup.BannerItem> activeBannerItems = new ArrayList<>(allBannerItems);
        long now = System.currentTimeMillis();
        for (BannerGroup.BannerItem bannerItem : allBannerItems) {
            if (now > bannerItem.getEndTime()) {
                activeBannerItems.remove(bannerItem);
            }
        }

        // Example: three history items, one whose end time is before now, leave two active. The
        // sizes then differ, so the stored result is rewritten with those two.
        if (allBannerItems.size() != activeBannerItems.size()) {
            if (stored == null || CollectionUtils.isEmpty(stored.getResult())) {
                return "";
            }
            JsonObject result = gson.toJsonTree(stored).getAsJsonObject();
            // Only the first result group's "banners" field is replaced; all other fields of the
            // stored response are kept as they were.
            result.getAsJsonArray("result").get(0).getAsJsonObject().add("banners", gson.toJsonTree(activeBannerItems));
            return gson.toJson(result);
        }
        return "";    // return empty string for none change
    }

    /**
     * @return True if the ad unit of the key has changed or the response holds no usable banner.
     */
    public static boolean needsRefresh(String key, String adUnitId, BannerResponse response) {
        // Either condition alone forces a refresh. An unchanged ad unit with a usable response
        // gives false.
        return isChanged(key, adUnitId) || isResponseEmpty(response);
    }

    private static boolean isResponseEmpty(BannerResponse response) {
        // The order of checks matters: each null or empty test guards the get(0) calls that follow
        // it.
        return response == null
                || response.getResult() == null //
                || CollectionUtils.isEmpty(response.getResult()) //
                || CollectionUtils.isEmpty(response.getResult().get(0).getItems())
                || response.getResult().get(0).getAdUnit() == null
                ;
    }

    private static boolean isChanged(String key, String adUnitId) {
        String oldAdUnitId = pendingDownloads.get(key);
        // True only when an entry exists for the key and holds a different value. When an entry
        // exists, adUnitId must not be null.
        return !TextUtils.isEmpty(oldAdUnitId) && !adUnitId.equals(oldAdUnitId);
    }

    /**
     * Requests the banners of the given type and downloads the new ones.
     */
    static void fetchBanners(final BannerAdUnitType type,
                             final String key,
                             final BannerPrototype.OnBannerDownloadListener listener) {
        // ALWAYS_NETWORK bypasses cached responses. With observeOn(io), both callbacks run on an
        // io thread.
        new NetworkCacheRequests.BannerRequest(type, key).setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).setPriority(NetworkTaskManager.TaskPriority.HIGH).request()
                .observeOn(Schedulers.io()).subscribeOn(Schedulers.computation())
                .subscribe(response -> onBannersFetched(type, key, listener, response), e -> onFetchError(type, key, e));
    }

    private static void onBannersFetched(BannerAdUnitType type, String key, BannerPrototype.OnBannerDownloadListener listener, BannerResponse response)
            throws Exception {
        // The pending entry is cleared before processing, on success and on error alike.
        clearStaleKey(type.getType(), key);
        processBanners(type.getType(), response, listener);
    }

    private static void onFetchError(BannerAdUnitType type, String key, Throwable e) throws Exception {
        clearStaleKey(type.getType(), key);
    }

    private static void clearStaleKey(String key, String adUnitId) {
        // remove the pending download key since the key is stale
        synchronized (pendingDownloads) {
            // An entry holding a different value is kept. A matching or absent entry is removed,
            // or left absent.
            if (isChanged(key, adUnitId)) {
                return;
            }
            pendingDownloads.remove(key);
        }
    }

    /**
     * History = This request + previous request
     */
    private static void processBanners(String key,
                                       BannerResponse response,
                                       BannerPrototype.OnBannerDownloadListener listener) {
        // Nothing is saved when the response has no groups, so the existing history stays.
        if (CollectionUtils.isEmpty(response.getResult())) {
            Log.debug("BannerUtils", "Data size is 0");
            return;
        }
        BannerGroup bannerGroup = response.getResult().get(0);
        ArrayList<BannerGroup.BannerItem> existingList = loadHistory(key);
        ArrayList<BannerGroup.BannerItem> newList =
                new ArrayList<>(existingList);
        // Skip the items already downloaded and fetch the new ones
        for (BannerGroup.BannerItem item : bannerGroup.getItems()) {
            boolean download = true;
            String destinationDir = getBannerControlDir(); // Where to save the images
            // The item's files live in banner_control/<id>. A download is skipped only when a
            // banner_16to9 file with any extension is found there.
            String itemImagesDir = destinationDir + item.getId();
            String[] fileNames = new File(itemImagesDir).list((dir, name) -> isBanner16to9File(dir, name));
            if (!CollectionUtils.isEmpty(fileNames)) {
                String filePath = itemImagesDir + File.separator + fileNames[0];
                File bannerFile = new File(filePath);
                if (!CollectionUtils.isEmpty(existingList)
                        && bannerFile.exists()) {
                    // A history entry with the same id and version means the file on disk is
                    // current. break exits only this inner loop.
                    for (BannerGroup.BannerItem existingItem : existingList) {
                        if (existingItem.getId().equals(item.getId())) {
                            if (existingItem.getVersion() == item.getVersion()) {
                                // If file exists and same as last request's initial version. don't need to refetch
                                download = false;
                                break;
                            } else {
                                // If versions are different then clear the old version form the history
                                newList.remove(existingItem);
                            }
                        }
                    }
                }
            }

            if (download) {
                // Walks backwards so that removing an element does not shift the indexes still to
                // be visited. This leaves at most one entry per id.
                for (int i = newList.size() - 1; i >= 0; i--) {
                    if (newList.get(i).getId().equals(item.getId())) {
                        newList.remove(i);
                    }
                }
                newList.add(item);
                downloadBanner(item.getId(), item.getImageUrl(), listener);
            }
        }
        // Example: history [A v1, B v1] and response [B v2, C v1] with no files on disk. B is
        // replaced and C is appended, giving [A v1, B v2, C v1]. Items missing from the response
        // are kept. The history is saved right away, while downloads finish later.
        String newListStr = gson.toJson(newList);
        saveBannerJson(key, newListStr);
    }

    private static boolean isBanner16to9File(File dir, String name) {
        String baseName = FilenameUtils.removeExtension(name);
        return "banner_16to9".equals(baseName);
    }

    /**
     * Hashmap for download.
     */
    static final HashMap<String, String> pendingDownloads = new HashMap<>();

    /**
     * Downloads the banner zip and unzips it into the banner control directory.
     */
    private static void downloadBanner(String key, final String url,
                                       final BannerPrototype.OnBannerDownloadListener listener) {
        String dir = getBannerControlDir();
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(url) || TextUtils.isEmpty(dir)) {
            return;
        }
        // Both the unzip folder and the zip file must resolve strictly inside their base folders.
        // An id such as "../x" resolves outside and is rejected before anything is downloaded.
        if (!isWithinDir(new File(dir), new File(dir, key))
                || !isWithinDir(new File(getDownloadDir()), new File(getDownloadDir(), key + ".zip"))) {
            return;
        }
        synchronized (pendingDownloads) {
            // A second request for an id already in flight returns here. The entry is removed only
            // in the success or failure callbacks below.
            if (pendingDownloads.containsKey(key)) {
                return;
            }
            pendingDownloads.put(key, key);
        }

        final String cacheName = key + ".zip";
        String cacheDir = getDownloadDir();
        DownloadKey downloadKey = buildDownloadKey("banner_" + key);
        DownloadHandle downloadTask = buildDownloadTask(url, cacheName, cacheDir, downloadKey, 0);
        downloadTask.observeComplete()
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .flatMapCompletable(new Function<DownloadCompleteReport, CompletableSource>() {
                    @Override
                    public CompletableSource apply(DownloadCompleteReport report) throws Exception {
                        // Unzips into banner_control/<id>, the same folder that processBanners
                        // later searches for banner_16to9.
                        return unzipInBackground(new File(dir, key), report.getFile());
                    }
                })
                .subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        // The listener is called only after the files are unzipped, and it runs
                        // while the map lock is still held.
                        synchronized (pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (listener != null) {
                                listener.onBannerDownload();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        synchronized (pendingDownloads) {
                            // Do not notify the listener on failure.

                            // remove key no matter what
                            pendingDownloads.remove(key);
                        }
                    }
                });
    }

    private static boolean isWithinDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator requires a true child path, so the base folder itself, or a
            // sibling such as "banner_control2", returns false.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static CompletableSource unzipInBackground(final File targetDir, final File zipFile) {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // The zip is deleted in the finally block even when unzipping throws, so a bad
                // archive is not reused. The error still reaches the failure callback.
                targetDir.mkdirs();
                try {
                    UnzipHelper.unzip(zipFile, targetDir);
                } finally {
                    if (zipFile.exists()) {
                        FileUtils.deleteRecursively(zipFile);
                    }
                }
            }
        });
    }

    private static DownloadKey buildDownloadKey(String key) {
        return DownloadKey.Guid.of(key);
    }

    private static DownloadHandle buildDownloadTask(String url, String cacheName, String cacheDir,
                                                    DownloadKey downloadKey, int priority) {
        // The download id is "banner_" plus the item id, as built by buildDownloadKey in
        // downloadBanner.
        DownloadHandle downloadTask = new FileDownloadRequest()
                .setUri(URI.create(url))
                .setDestination(createCacheFile(cacheName, cacheDir))
                .setKey(downloadKey)
                .submit(NetworkTaskManagerProvider.getNetworkTaskManager());
        return downloadTask;
    }

    private static String getDownloadDir() {
        return YMKNetworkAPI.getStorageRootPath() + File.separator + "download" + File.separator + "banner";
    }

    private static File createCacheFile(String cacheName, String cacheDir) {
        File file = new File(cacheDir, cacheName);
        // Parent folders are created first. A failure to create the file is only logged, and the
        // File is returned anyway.
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
            Log.debug("Cache file created: " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.debug("Failed to create cache file: " + file.getAbsolutePath());
        }
        return file;
    }

    private static void saveBannerJson(String key, String json) {
        BannerPreferences.saveHistory(key, json);
    }

    private static ArrayList<BannerGroup.BannerItem> loadHistory(String key) {
        return BannerPreferences.getHistory(key);
    }

    /**
     * @return True if the current time is not after the last show time or at least the interval past it.
     */
    static boolean isIntervalElapsed(long lastShowTime, long interval) {
        long currentTime = System.currentTimeMillis();
        // Returns true when no time is recorded (0 or less), when the clock reads at or before the
        // saved time, or when the full interval has passed. Example with a one-day interval of
        // 86400000 ms: a saved time 90000000 ms ago gives true, and one 1000 ms ago gives false.
        return lastShowTime <= 0 || currentTime <= lastShowTime
                || currentTime - lastShowTime >= interval;
    }

    public static long getRotationPeriod(String key, int index) {
        BannerResponse response = BannerPreferences.getResult(key);
        long period = 5000L;
        try {
            // A null response, a missing group or an index out of range throws and falls back to
            // the 5000 ms default.
            period = response.getResult().get(0).getItems().get(index).getRotationPeriod();
            // 5000 ms is the floor: 3000 becomes 5000, and 8000 stays 8000.
            if (period <= 5000L) {
                period = 5000L;
            }
        } catch (Exception e) {
            Log.debug("Failed to get rotation period: " + e);
            period = 5000L;
        }
        return period;
    }

    /**
     * Clear banner data for all banner data and image of all products.
     */
    public static void clearBanners() {
        // Removes all banner related cache
        saveCurrentLocale();
        String controlDir = getBannerControlDir();
        if (!TextUtils.isEmpty(controlDir)) {
            FileUtils.deleteRecursively(new File(controlDir));
        }
    }

    /**
     * Each constant pairs a type string with one ad unit id and the BeautyMode it belongs to.
     */
    public enum DefaultLandingBrand {
        LIVE_CAM_FOUNDATION("LIVE_CAM_FOUNDATION", "YMK-Live-Cam-Foundation", BeautyMode.SKIN_TONER),
        LIVE_CAM_BLUSH("LIVE_CAM_BLUSH", "YMK-Live-Cam-Blush", BeautyMode.BLUSH),
        LIVE_CAM_LIPSTICK("LIVE_CAM_LIPSTICK", "YMK-Live-Cam-Lip-Color", BeautyMode.LIP_STICK),
        LIVE_CAM_EYE_LINER("LIVE_CAM_EYE_LINER", "YMK-Live-Cam-Eye-Liner", BeautyMode.EYE_LINES),
        LIVE_CAM_EYELASHES("LIVE_CAM_EYELASHES", "YMK-Live-Cam-Eyelashes", BeautyMode.EYE_LASHES),
        LIVE_CAM_EYE_SHADOW("LIVE_CAM_EYE_SHADOW", "YMK-Live-Cam-Eye-Shadow", BeautyMode.EYE_SHADOW),
        LIVE_CAM_EYE_BROW("LIVE_CAM_EYE_BROW", "YMK-Live-Cam-EyeBrow", BeautyMode.EYE_BROW),
        LIVE_CAM_EYE_COLOR("LIVE_CAM_EYE_COLOR", "YMK-Live-Cam-Eye-Color", BeautyMode.EYE_CONTACT),
        PHOTO_EDIT_FOUNDATION("PHOTO_EDIT_FOUNDATION", "YMK-Photo-Edit-Foundation", BeautyMode.SKIN_TONER),
        PHOTO_EDIT_BLUSH("PHOTO_EDIT_BLUSH",  "YMK-Photo-Edit-Blush", BeautyMode.BLUSH),
        PHOTO_EDIT_LIPSTICK("PHOTO_EDIT_LIPSTICK",  "YMK-Photo-Edit-Lip-Color", BeautyMode.LIP_STICK),
        PHOTO_EDIT_CONTOUR("PHOTO_EDIT_CONTOUR",  "YMK-Photo-Edit-Contour", BeautyMode.FACE_CONTOUR),
        PHOTO_EDIT_EYE_LINER("PHOTO_EDIT_EYE_LINER", "YMK-Photo-Edit-Eye-Liner", BeautyMode.EYE_LINES),
        PHOTO_EDIT_EYELASHES("PHOTO_EDIT_EYELASHES",  "YMK-Photo-Edit-Eyelashes", BeautyMode.EYE_LASHES),
        PHOTO_EDIT_EYE_SHADOW("PHOTO_EDIT_EYE_SHADOW",  "YMK-Photo-Edit-Eye-Shadow", BeautyMode.EYE_SHADOW),
        PHOTO_EDIT_EYE_BROWS("PHOTO_EDIT_EYE_BROWS",  "YMK-Photo-Edit-Eyebrows", BeautyMode.EYE_BROW),
        PHOTO_EDIT_EYE_COLOR("PHOTO_EDIT_EYE_COLOR",  "YMK-Photo-Edit-Eye-Color", BeautyMode.EYE_CONTACT),
        PHOTO_EDIT_HAIR_COLOR("PHOTO_EDIT_HAIR_COLOR",  "YMK-Photo-Edit-Hair-Color", BeautyMode.HAIR_DYE),
        PHOTO_EDIT_HAIR_STYLE("PHOTO_EDIT_HAIR_STYLE",  "YMK-Photo-Edit-Hair-Style", BeautyMode.WIG),
        PHOTO_EDIT_EYE_WEAR("PHOTO_EDIT_EYE_WEAR",  "YMK-Photo-Edit-Eyewear", BeautyMode.EYE_WEAR),
        PHOTO_EDIT_HEADBAND("PHOTO_EDIT_HEADBAND",  "YMK-Photo-Edit-Headband", BeautyMode.HAIR_BAND),
        PHOTO_EDIT_NECKLACE("PHOTO_EDIT_NECKLACE",  "YMK-Photo-Edit-Necklace", BeautyMode.NECKLACE),
        PHOTO_EDIT_EARRING("PHOTO_EDIT_EARRING",  "YMK-Photo-Edit-Earrings", BeautyMode.EARRINGS),
        PHOTO_EDIT_HAT("PHOTO_EDIT_HAT", "YMK-Photo-Edit-Hat",  BeautyMode.HAT),
        ;

        private final String type;
        private final String adUnitId;
        private final BeautyMode beautyMode;

        DefaultLandingBrand(String type, String adUnitId, BeautyMode beautyMode) {
            this.type = type;
            this.adUnitId = adUnitId;
            this.beautyMode = beautyMode;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        /**
         * Returns a new mutable list in declaration order, one id per constant.
         */
        public static List<String> getAllAdUnitIds() {
            List<String> ids = new ArrayList<>();
            for (DefaultLandingBrand brand : DefaultLandingBrand.values()) {
                ids.add(brand.getAdUnitId());
            }
            return ids;
        }
    }

    /**
     * Defines BannerAdUnits which a type of {@link String} and a {@link List} of the ad unit ids.
     */
    public enum BannerAdUnitType {
        GENERIC_LAUNCHER_BANNER("GENERIC_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_LAUNCHER_BANNER_ROTATE")),
        CONSULTATION_LAUNCHER_BANNER("CONSULTATION_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_CONSULTATION_BANNER")),
        LAUNCHER_BANNER_BOTTOM("LAUNCHER_BANNER_BOTTOM", ImmutableList.of("live_show_card_android")),
        DEDEFP("DEDEFP", ImmutableList.of("YMK-Launcher-DeDEFP-Tile")),
        ONE_ON_ONE("ONE_ON_ONE", ImmutableList.of("BA_1-1_launcher_tile_android")),
        /**
         * Collects every DefaultLandingBrand ad unit id, so adding a constant there extends this
         * type's list. Its type string is also the preference name used for the default landing
         * brand map.
         */
        DEFAULT_LANDING_BRAND("DEFAULT_LANDING_BRAND", DefaultLandingBrand.getAllAdUnitIds()),
        ;

        private final String type;
        private final List<String> adUnitIds;

        BannerAdUnitType(String type, List<String> adUnitIds) {
            this.type = type;
            this.adUnitIds = adUnitIds;
        }

        /**
         * Used by onBannersFetched as the history key, so histories are stored as
         * "<TYPE>_HISTORY".
         */
        public String getType() {
            return type;
        }

        public List<String> getAdUnitIds() {
            return adUnitIds;
        }
    }
}
