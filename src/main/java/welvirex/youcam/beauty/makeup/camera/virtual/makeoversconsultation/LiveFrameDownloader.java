/*
 * Downloads the brand store's live-frame filter file into a fixed folder and caches its path in
 * preferences. downloadLiveFrame fetches the brand store setting from the network, picks filter
 * guids by device type, looks up the matching collage entities and downloads the first one's URI
 * through CachedFileDownloader. DownloadCache pairs the folder with a FilePathStore backed by
 * preferences, so every newFilterCache instance shares the same stored path. countLiveFrames
 * reports 0 or 1 from the setting. getCacheDirPath and clearCache work on that same cache.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.text.TextUtils;

import com.pf.common.android.DeviceUtils;
import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.CollageEntity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandStoreSettingResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

import org.apache.commons.io.FilenameUtils;

public final class LiveFrameDownloader {

    /**
     * Needs both a brand id and a store id; without either it fails at once. The listener runs in
     * doFinally, so it is called after completion, error or disposal.
     */
    public static Completable downloadLiveFrame(ConsultationModeUnit.ActionListener confirmListener) {
        final String brandId = ConsultationModeUnit.getConsultationItem().getBrandId();
        final String storeId = ConsultationModeUnit.getStoreId();
        if(TextUtils.isEmpty(brandId) || TextUtils.isEmpty(storeId)) {
            return Completable.error(new RuntimeException("brand and store id should not be empty"));
        } else {
            // ALWAYS_NETWORK makes the setting come from the network rather than a cached copy.
            return new NetworkCacheRequests.BrandStoreSettingRequest(brandId, storeId).setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).request().doOnError((Throwable error) -> {
                ConsultationModeUnit.logConsultationError("Test_Log", "getBrandStoreSetting error", error);
            }).flatMap((final BrandStoreSettingResponse settings) -> downloadFilterGuids(brandId, storeId, settings)).flatMapCompletable(
                new Function<Collection<CollageEntity>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Collection<CollageEntity> collageEntities) throws Exception {
                        // Only the first entity is used. No entities, or a URI with no path,
                        // counts as nothing to download and completes without error.
                        if (CollectionUtils.isEmpty(collageEntities) || isInvalidUri(collageEntities.iterator().next().getUri())) {
                            return Completable.complete();
                        } else {
                            CollageEntity entity = collageEntities.iterator().next();
                            String downloadUrl = entity.getUri().toString();
                            ConsultationModeUnit.logConsultationEvent("Test_Log", "begin download live frame with type= " + entity.getType() + ", download url=" + downloadUrl);
                            // ignoreElement drops the returned path; the path is still saved to
                            // preferences inside the downloader.
                            return new CachedFileDownloader(downloadUrl, newFilterCache()).download().ignoreElement();
                        }
                    }

                    private boolean isInvalidUri(URI uri) {
                        return uri == null || TextUtils.isEmpty(uri.getPath());
                    }
                }).doOnError((Throwable error) -> {
                ConsultationModeUnit.logConsultationError("Test_Log", "downloadFilter failed", error);
            }).doFinally(confirmListener::onConfirm);
        }
    }

    /**
     * Before choosing guids, it stores the brand store setting for this brand and store in
     * SkuManager2 as a side effect.
     */
    private static SingleSource<? extends Collection<CollageEntity>> downloadFilterGuids(String brandId, String storeId, BrandStoreSettingResponse settings) throws Exception {
        SkuManager2.getInstance().setBrandStoreSetting(SkuHelper.getBrandStoreSetting(brandId, storeId));
        boolean isTablet = DeviceUtils.isTablet();
        List<String> candidateGuids;
        // Tablets prefer the high-resolution list and phones the standard one, each falling back
        // to the other list. For example, a phone with an empty standard list and a
        // high-resolution list of one guid queries that one guid.
        if (isTablet) {
            candidateGuids = pickGuids(settings.getFilterHighResolutionGuids(), settings.getFilterGuids());
        } else {
            candidateGuids = pickGuids(settings.getFilterGuids(), settings.getFilterHighResolutionGuids());
        }
        if (CollectionUtils.isEmpty(candidateGuids)) {
            // Both lists empty ends the chain with an error, which downloadLiveFrame logs.
            return Single.error(new IllegalArgumentException("no filter guids"));
        }
        ConsultationModeUnit.logConsultationEvent("Test_Log", "get live frame is tablet: " + isTablet + " with guids " + candidateGuids);
        return new CollageTemplateRequest.CollageByIdsRequest(candidateGuids, brandId).execute();
    }

    // Uses the backup list when the preferred one is empty.
    private static List<String> pickGuids(List<String> primaryGuids, List<String> backupGuids) {
        return CollectionUtils.isEmpty(primaryGuids) ? backupGuids : primaryGuids;
    }

    /**
     * Without both ids it emits 0 and makes no request; otherwise it fetches the ad-strategy
     * setting on the io scheduler.
     */
    static Single<Integer> countLiveFrames() {
        final String brandId = ConsultationModeUnit.getConsultationItem().getBrandId();
        final String storeId = ConsultationModeUnit.getStoreId();
        if (!TextUtils.isEmpty(brandId) && !TextUtils.isEmpty(storeId)) {
            return RequestBuilderHelper
                .getAdStrategy(brandId, storeId)
                .buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                .map((BrandStoreSettingResponse settings) -> liveFrameCountOf(settings));
        } else {
            return Single.just(0);
        }
    }

    /**
     * 1 when the setting's standard filter-guid list has entries, else 0; the high-resolution list
     * is not checked here.
     */
    private static Integer liveFrameCountOf(BrandStoreSettingResponse settings) throws Exception {
        if (CollectionUtils.isEmpty(settings.getFilterGuids())) {
            return 0;
        }
        return 1;
    }

    /**
     * Where the cached file's path is kept between runs.
     */
    interface FilePathStore {
        String getStoredPath();

        void storePath(String path);

        void clearStoredPath();
    }

    /**
     * Pairs the download folder with the stored path of the file inside it.
     */
    private static final class DownloadCache {
        private final File directory;
        private final FilePathStore store;

        DownloadCache(File directory, FilePathStore store) {
            this.directory = Objects.requireNonNull(directory);
            this.store = Objects.requireNonNull(store);
        }

        File getDirectory() {
            return directory;
        }

        /**
         * Returns the file at the stored path only if it exists on disk, otherwise null.
         */
        File getCachedFile() {
            File result = new File(store.getStoredPath());
            if (result.exists()) {
                return result;
            }
            return null;
        }

        public void savePath(String fileName) {
            store.storePath(fileName);
        }

        /**
         * Deferred until subscription: it clears the stored path first, then deletes the whole
         * folder.
         */
        Completable clearCacheAction() {
            return Completable.fromRunnable((new Runnable() {
                @Override
                public void run() {
                    DownloadCache.this.store.clearStoredPath();
                    FileUtils.deleteRecursively(DownloadCache.this.directory);
                }
            }));
        }
    }

    /**
     * Returns a cached file path when one is still on disk, and otherwise downloads the URL into
     * the cache folder and records the resulting path.
     */
    private static final class CachedFileDownloader {
        private final String url;
        private final DownloadCache cache;

        CachedFileDownloader(String url, DownloadCache cache) {
            this.url = Objects.requireNonNull(url);
            this.cache = Objects.requireNonNull(cache);
        }

        Single<String> download() {
            return Single.just(cache.getDirectory()).flatMap((File directory) -> fetchFromCache(directory));
        }

        /**
         * Downloads again when the folder is gone or the stored file is missing.
         */
        private SingleSource<String> fetchFromCache(File directory) throws Exception {
            File file = cache.getCachedFile();
            if (!directory.exists() || file == null || !file.exists()) {
                return downloadToFile(directory).map((String dir) -> appendFileName(dir));
            }
            String cachedFilterFilePath = file.getPath();
            return Single.just(cachedFilterFilePath);
        }

        private Single<String> downloadToFile(File directory) throws IOException {
            // URI.create throws on a malformed URL; inside flatMap that becomes an error on the
            // Single.
            final URI uri = URI.create(url);
            return new FileDownloadRequest()
                .setUri(uri)
                .setTargetFolder(DownloadFolderHelper.getFolderFor(uri))
                .setDestination(directory)
                .setNetworkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                .asSingle()
                .map((DownloadCompleteReport report) -> extractPath(report));
        }

        private static String extractPath(DownloadCompleteReport report) throws Exception {
            return report.getFile().getPath();
        }

        private String getFileName() {
            return FilenameUtils.getBaseName(url);
        }

        /**
         * Builds the path from the download report's file path plus the URL's base name, then
         * stores it. For example, a report path of /root/f and a URL ending in frame.zip give
         * /root/f/frame.
         */
        public String appendFileName(String fileName) throws Exception {
            String path = fileName + "/" + getFileName();
            cache.savePath(path);
            return path;
        }
    }

    /**
     * Returns the cached file's absolute path, or an empty string when no cached file exists.
     */
    public static String getCacheDirPath() {
        File cacheFile = getCacheFile();
        return cacheFile != null ? cacheFile.getAbsolutePath() : "";
    }

    /**
     * The clearing runs on the io scheduler when subscribed.
     */
    public static Completable clearCache() {
        return newFilterCache().clearCacheAction().subscribeOn(Schedulers.io());
    }

    private static File getCacheFile() {
        return newFilterCache().getCachedFile();
    }

    /**
     * Each call makes a new instance, but all of them use the same folder under the download root
     * and the same preference key.
     */
    private static DownloadCache newFilterCache() {
        return new DownloadCache(
            new File(String.format("%s/consultation_filter/CAMERA_FILTER", DownloadFolderHelper.getRootPath())),
            new FilePathStore() {
                @Override
                public String getStoredPath() {
                    return QuickLaunchPreferenceHelper.QuickLaunchFlags.getFilterCachePath();
                }

                @Override
                public void storePath(String path) {
                    QuickLaunchPreferenceHelper.QuickLaunchFlags.setFilterCachePath(path);
                }

                @Override
                public void clearStoredPath() {
                    QuickLaunchPreferenceHelper.QuickLaunchFlags.clearFilterCachePath();
                }
        });
    }
}
