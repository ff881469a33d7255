/*
 * Reads, merges and deletes SKU metadata rows in the app database and decides when cached SKU data
 * must be fetched again. Queries go through SkuMetadataQueries, many inside CursorHelper
 * transactions. updateAllSkuMetadata merges a downloaded list into the table, keeps "DOWNLOAD"
 * statuses and marks downloaded SKUs, then stores the current template version. Refresh checks
 * combine the expiry of the saved status preference, that stored version, per-SKU last-modified
 * times and consultation flags. Two preference-backed caches hold server responses: one per SKU
 * tree type, and one per brand and store locale. A tree entry expires after a day, or once the
 * saved status array differs from a newer status response.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.CachePolicy;
import com.pf.common.cache.provider.StringPreferenceCacheProvider;
import com.google.common.base.Preconditions;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.PreferenceStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuStatus;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.StoreRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandStoreSettingResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku.SkuTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuDao.SkuMetadataQueries;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuDao.SkuStatusQueries;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ExclusiveModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ModifiedDateCacheUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.CacheProviders;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import org.json.JSONObject;

/** Helper for the SKU metadata in the database and the caches of SKU trees and brand store settings */
public final class SkuHelper {
    /** Gets the Sku meta data, by SkuId and Locale */
    public static SkuMetadata getSkuMetadata(final String skuId, final String locale) {
        // A null skuId fails here with a NullPointerException before any database work; the time
        // is taken once so the whole query uses a single "now".
        Preconditions.checkNotNull(skuId);
        final long now = System.currentTimeMillis();
        final SQLiteDatabase db = YmkDatabaseHelper.getReadableDatabase2();
        // Returns null rather than throwing when no readable database is available, so callers
        // must handle null for this case as well as for a missing row.
        if (db == null) {
            return null;
        }

        // The query runs through CursorHelper.callInTransaction tagged with the
        // GET_VALID_SKU_METADATA source, and its result is passed straight back.
        return CursorHelper.callInTransaction(db, () -> querySkuMetadata(db, skuId, now, locale), YMKDbTransaction.Source.GET_VALID_SKU_METADATA);
    }

    /**
     * Declares Exception so it fits the transaction callback.
     */
    private static SkuMetadata querySkuMetadata(SQLiteDatabase db, String skuId, long now, String locale) throws Exception {
        return SkuMetadataQueries.getValidSkuMetadata(db, skuId, now, locale);
    }

    /**
     * Builds one flat list from the rows of each SKU id, in input order. Unlike getSkuMetadata, it
     * queries outside a transaction and passes a flag that is true when exclusive mode is active
     * or video consultation is enabled.
     */
    public static Collection<SkuMetadata> getSkuMetadataList(final Iterable<String> skuList, final String locale) {
        final long now = System.currentTimeMillis();
        Collection<SkuMetadata> result = new ArrayList<>();

        for (final String skuId : skuList) {
            // The readable database is fetched again on each pass and is not null-checked here.
            Collection<SkuMetadata> skuMetadata = SkuMetadataQueries.getValidSkuMetadataList(YmkDatabaseHelper.getReadableDatabase2(), skuId, now, ExclusiveModeUnit.isActive() || VideoConsultationUtility.isEnabled(), locale);
            // Collections2.transform returns a lazy view, so each copy is made when addAll walks
            // it on the next line, once per row.
            Collection<SkuMetadata> transform = Collections2.transform(skuMetadata, input -> copySkuMetadata(input));
            result.addAll(transform);
        }
        return result;
    }

    /**
     * A null row fails fast; otherwise a new SkuMetadata is built from it with its copy
     * constructor.
     */
    private static SkuMetadata copySkuMetadata(SkuMetadata skuMetadata) {
        Preconditions.checkNotNull(skuMetadata);
        return new SkuMetadata(skuMetadata);
    }

    /** Loads the SkuMetadata of each SKU id from the database */
    static Collection<SkuMetadata> loadSkuMetadataList(final Iterable<String> skuList, final String locale) {
        final Collection<SkuMetadata> metadata = new ArrayList<>();
        // Adds one entry per id, in order. An id with no row, or no database, adds null, so the
        // result size always equals the number of ids.
        for (final String skuId : skuList) {
            metadata.add(getSkuMetadata(skuId, locale));
        }
        return metadata;
    }

    /**
     * Returns the SKU guids stored for the locale, read without a transaction.
     */
    static Collection<String> getSkuIds(String locale){
        return SkuMetadataQueries.getSkuGuids(YmkDatabaseHelper.getReadableDatabase2(), locale);
    }

    /** Delete all SkuMetadata data */
    static boolean deleteAllSkuMetadata() {
        final SQLiteDatabase db = YmkDatabaseHelper.getWritableDatabase2();
        if (db == null) {
            return false;
        }

        boolean deleted = CursorHelper.callInTransaction(db, () -> deleteAllSkuMetadataInDb(db), YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA);
        // Caches are cleared only after a successful delete, so cached trees, the saved status
        // array, the brand status date and brand store settings are dropped together with the
        // rows. When the delete returns false, they are left in place.
        if (deleted) {
            SkuTreeCache.clearAllCaches();
            AppPreferences.SkuStatusPreference.clear();
            ModifiedDateCacheUtils.BRAND_SKU_STATUS.clear();
            BrandStoreSettingCache.clearAll();
        }
        return deleted;
    }

    private static Boolean deleteAllSkuMetadataInDb(SQLiteDatabase db) throws Exception {
        return SkuMetadataQueries.deleteAll(db);
    }

    /** Saves the SKU status array of the response */
    static void saveSkuStatusArray(CategoryResponse response) {
        try {
            // The array is stored under SKU_STATUS_ARRAY, the same key parseSkuStatusArray reads
            // back when hasSkuStatusChanged compares statuses.
            JSONObject jsonObject = new JSONObject().put("SKU_STATUS_ARRAY", response.getSkuStatusArray());
            AppPreferences.SkuStatusPreference.setJson(jsonObject);
            AppPreferences.SkuStatusPreference.save();
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Records the response's last-modified time, which hasSkuStatusChanged compares against a
     * later response while in consultation mode.
     */
    static void saveBrandSkuStatus(CategoryResponse response) {
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.setLastModified(response.getLastModified());
    }

    /** Update the entire SkuMetadata table */
    static void updateAllSkuMetadata(final Collection<SkuStatusEntry> downloaded, final Iterable<String> currentList, final SkuDownloader2.SkuQuery query) {
        // Only downloaded is null-checked; currentList is copied later, and query supplies the
        // request id, language and default status.
        Preconditions.checkNotNull(downloaded);

        // All inserts and updates of the merge run inside a single transaction tagged
        // UPDATE_ALL_SKU_METADATA.
        CursorHelper.runInTransaction(YmkDatabaseHelper.getWritableDatabase2(), () -> {
            updateSkuMetadataInDb(currentList, downloaded, query);
        }, YMKDbTransaction.Source.UPDATE_ALL_SKU_METADATA);
        // Storing the current template version after the merge makes hasTemplateChanged false, so
        // needsRefresh then depends only on the status preference expiry.
        PreferenceHelper.setTemplateVersion(TemplateUtils.TEMPLATE_VERSION);
    }

    /**
     * Merges each downloaded entry with the local row for the same guid and request language, then
     * marks which SKUs count as downloaded.
     */
    private static void updateSkuMetadataInDb(Iterable currentList, Collection downloaded, SkuDownloader2.SkuQuery request) {
        final SQLiteDatabase readableDatabase = YmkDatabaseHelper.getReadableDatabase2();
        // The ids are copied into a mutable list, so default-download guids can be appended
        // without touching the caller's iterable.
        List currentDownloads = Lists.newArrayList(currentList);
        for (Object element : downloaded) {
            // Cancellation is checked before each entry, so a cancelled request stops the merge
            // part way, after the entries already handled in this pass.
            if (SkuManager2.isCancelled((CharSequence) request.requestId)) {
                break;
            }

            SkuStatusEntry downloadedSkuStatusEntry = (SkuStatusEntry) element;
            SkuMetadata downloadedSkuMetadata = downloadedSkuStatusEntry.getMetadata();
            final SkuStatusEntry localSkuStatusEntry = SkuMetadataQueries.getSkuStatusEntry(readableDatabase, downloadedSkuMetadata.getGuid(), request.language);
            SkuMetadata localSkuMetadata = null;
            if (localSkuStatusEntry != null) {
                localSkuMetadata = localSkuStatusEntry.getMetadata();
            }

            // A guid with no local row is inserted with the request's default status.
            if (localSkuMetadata == null) {
                SkuMetadataQueries.insert(readableDatabase, downloadedSkuMetadata, request.language, downloadedSkuStatusEntry.getJson(), request.defaultStatus);
            } else if (localSkuMetadata.getLastModified() != downloadedSkuMetadata.getLastModified()) {
                // A different last-modified time means the row is rewritten: a local "DOWNLOAD"
                // status is kept, and any other status becomes the default. Example: local status
                // "X" at time 100 against remote time 200 gives an update with the default status.
                String statusString = localSkuMetadata.getStatus();
                statusString = TextUtils.equals("DOWNLOAD", statusString) ? statusString : request.defaultStatus;
                SkuMetadataQueries.update(readableDatabase, downloadedSkuMetadata, request.language, downloadedSkuStatusEntry.getJson(), statusString);
                // After the update, a status row is added from the old row's JSON if none exists,
                // and SkuDownloader.cleanUp is then given the old metadata.
                insertSkuStatusIfMissing(localSkuMetadata, request.language, localSkuStatusEntry.getJson());
                SkuDownloader.cleanUp(localSkuMetadata, request.language);
            } else if (!localSkuMetadata.isEnabled() && downloadedSkuMetadata.isEnabled()) {
                // Reached with equal times when the local row is disabled and the downloaded one
                // is enabled; the same status rule applies.
                String statusString = localSkuMetadata.getStatus();
                statusString = TextUtils.equals("DOWNLOAD", statusString) ? statusString : request.defaultStatus;
                SkuMetadataQueries.update(readableDatabase, downloadedSkuMetadata, request.language, downloadedSkuStatusEntry.getJson(), statusString);
            } else if (!TextUtils.equals("DOWNLOAD", localSkuMetadata.getStatus()) && TextUtils.equals("DOWNLOAD", downloadedSkuMetadata.getStatus())) {
                // Reached with equal times and no enable change, when only the server marks the
                // SKU "DOWNLOAD"; the server's status is written. If none of the cases match, the
                // row is left as is.
                SkuMetadataQueries.update(readableDatabase, downloadedSkuMetadata, request.language, downloadedSkuStatusEntry.getJson(), downloadedSkuMetadata.getStatus());
            }

            // Outside consultation mode, a guid already in the list, or one flagged for default
            // download, is marked downloaded on the in-memory object. Default ones are appended so
            // the final update includes them; the flag is read again for each entry.
            boolean active = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode();
            if (!active) {
                if (currentDownloads.contains(downloadedSkuMetadata.getGuid())) {
                    downloadedSkuMetadata.setDownloaded(true);
                } else {
                    if (downloadedSkuMetadata.isDefaultDownload()) {
                        downloadedSkuMetadata.setDownloaded(true);
                        currentDownloads.add(downloadedSkuMetadata.getGuid());
                    }
                }
            }
        }

        // The download list is written back only when it is non-empty and consultation mode is
        // off; it can also hold ids that were not in this download.
        boolean active = CollectionUtils.isEmpty(currentDownloads);
        if (!active) {
            active = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode();
            if (!active) {
                SkuMetadataQueries.updateDownloadedSkus(readableDatabase, currentDownloads);
            }
        }
    }

    /**
     * Reads with the readable database and inserts with the writable one; an existing status row
     * for the guid and locale is left unchanged.
     */
    private static void insertSkuStatusIfMissing(SkuMetadata localSkuMetadata, String locale, JSONObject jsonObject) {
        if (SkuStatusQueries.get(YmkDatabaseHelper.getReadableDatabase2(), localSkuMetadata.getGuid(), locale) == null) {
            SkuStatusQueries.insert(YmkDatabaseHelper.getWritableDatabase2(), localSkuMetadata, locale, jsonObject);
        }
    }

    /**
     * True when the saved status preference has expired or the stored template version differs
     * from the build's; with no stored version, the default 0.0F is compared.
     */
    static boolean needsRefresh() {
        return hasSkuStatusCache() || hasTemplateChanged(PreferenceHelper.getTemplateVersion(0.0F));
    }

    /**
     * Checks run in order and stop at the first true, so the per-SKU database lookups in
     * hasChangedSku run only when needsRefresh is false.
     */
    static boolean isRefreshRequired(Iterable<SkuTreeResponse.SkuCacheEntry> cacheEntries, String skuType) {
        return needsRefresh() || hasChangedSku(cacheEntries, skuType) || isQuickLaunchConsultation();
    }

    /**
     * Returns true at the first entry whose SKU has no row or a different last-modified time; an
     * empty list gives false.
     */
    private static boolean hasChangedSku(Iterable<SkuTreeResponse.SkuCacheEntry> newSkuList, String skuType) {
        for (SkuTreeResponse.SkuCacheEntry entry : newSkuList) {
            SkuMetadata skuMetadata = getSkuMetadata(entry.getSkuGuid(), skuType);
            if (skuMetadata == null || skuMetadata.getLastModified() != entry.getLastModified()) {
                return true;
            }
        }

        return false;
    }

    /** Whether the languages differ from those whose SKU lists were fetched last. */
    static boolean isLanguageChanged(Collection<String> languages) {
        // Both sides become sets, so order and duplicates are ignored: stored ["en","fr"] against
        // ["fr","en","en"] gives false.
        return !new java.util.HashSet<>(getSkuPreference().getLanguages()).equals(new java.util.HashSet<>(languages));
    }

    /** The language's stored SKUs of the feature types, valid now. */
    static Collection<SkuMetadata> getSkusByType(Collection<String> types, String language) {
        // Each guid is looked up with the time at that moment; guids with no row from
        // getValidSkuMetadata, or with a type not in types, are skipped.
        final SQLiteDatabase db = YmkDatabaseHelper.getReadableDatabase2();
        final List<SkuMetadata> skus = new ArrayList<>();
        for (String guid : SkuDao.SkuMetadataQueries.getSkuGuids(db, language)) {
            final SkuMetadata metadata = SkuDao.SkuMetadataQueries.getValidSkuMetadata(db, guid, System.currentTimeMillis(), language);
            if (metadata != null && types.contains(metadata.getType())) {
                skus.add(metadata);
            }
        }
        return skus;
    }

    /**
     * Delegates to the SkuRecorder stored in preferences.
     */
    static boolean isSkuListCached(Collection<String> skuNames) {
        return PreferenceHelper.getSkuRecorder().containsAll(skuNames);
    }

    /**
     * Replaces the stored recorder that isLanguageChanged and isSkuListCached read.
     */
    static void setSkuPreference(SkuRecorder recorder) {
        PreferenceHelper.setSkuRecorder(recorder);
    }

    public static SkuRecorder getSkuPreference() {
        return PreferenceHelper.getSkuRecorder();
    }


    /**
     * An exact float comparison against the build's TemplateUtils.TEMPLATE_VERSION.
     */
    private static boolean hasTemplateChanged(float version) {
        return TemplateUtils.TEMPLATE_VERSION != version;
    }

    /**
     * Requires both quick-launch consultation mode and preview mode to be on.
     */
    static boolean isQuickLaunchConsultation() {
        return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && ConsultationModeUnit.isPreviewModeEnabled();
    }

    /**
     * Returns whether the saved status preference reports that it has expired.
     */
    private static boolean hasSkuStatusCache() {
        return AppPreferences.SkuStatusPreference.isExpired();
    }

    /** Clear all current SKU caches, including local SKU caches and network result caches */
    static void evictAllSkuCaches() {
        // Uses the immediate clear variants of both caches, where deleteAllSkuMetadata uses the
        // other ones; the database rows are not touched.
        AppPreferences.SkuStatusPreference.clear();
        SkuTreeCache.clearAllCachesNow();
        BrandStoreSettingCache.clearAllRightNow();
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.clear();
    }

    /**
     * Any failure, such as a missing key or null json, yields null, which hasSkuStatusChanged
     * treats as a change.
     */
    private static List<SkuStatus> parseSkuStatusArray(JSONObject json) {
        try {
            return CategoryResponse.parseSkuStatusList(json.getJSONArray("SKU_STATUS_ARRAY"));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Compares the saved status array with the response's list, using the entry whose type equals
     * skuId; a missing list on either side counts as changed.
     */
    private static boolean hasSkuStatusChanged(CategoryResponse response, CharSequence skuId) {
        List<SkuStatus> localList = parseSkuStatusArray(AppPreferences.SkuStatusPreference.getJson());
        List<SkuStatus> remoteList = response.getSkuStatusList();

        if (localList == null || remoteList == null) {
            return true;
        }

        SkuStatus localSkuStatus = findSkuStatus(localList, skuId);
        SkuStatus remoteSkuStatus = findSkuStatus(remoteList, skuId);

        // Also true in consultation mode when the response is newer than the saved brand status
        // date, even if the matching entries agree. Example: saved date 50 with response 60 gives
        // true.
        return isSkuStatusDifferent(localSkuStatus, remoteSkuStatus) || (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && response.getLastModified() > ModifiedDateCacheUtils.BRAND_SKU_STATUS.getLastModified());
    }

    /**
     * Both null means unchanged, and exactly one null means changed; otherwise only the
     * last-modified times are compared, so local 5 against remote 7 gives true.
     */
    private static boolean isSkuStatusDifferent(SkuStatus local, SkuStatus remote) {
        if (local != null || remote != null) {
            if (local == null || remote == null) {
                return true;
            }

            if (local.getLastModified() != remote.getLastModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first status whose type equals skuId, or null; TextUtils.equals also matches two
     * nulls.
     */
    private static SkuStatus findSkuStatus(Iterable<SkuStatus> skuStatuses, CharSequence skuId) {
        for (SkuStatus status : skuStatuses) {
            if (TextUtils.equals(status.getType(), skuId)) {
                return status;
            }
        }

        return null;
    }

    /* package */ static class SkuTreeProvider extends CacheProviders.GsonCacheHelper<SkuTreeResponse, SkuTreeResponse> {
        /**
         * The anonymous TypeToken subclass carries SkuTreeResponse as the type Gson deserializes
         * cached strings into.
         */
        SkuTreeProvider(StringPreferenceCacheProvider cache) {
            super(GsonBaseResponse.GSON, new TypeToken<SkuTreeResponse>() {
            }, cache);
        }

        /**
         * Writes the response through the helper's store and returns the same object.
         */
        @Override
        public SkuTreeResponse save(SkuTreeResponse result) {
            store(result);
            return result;
        }

        /* package */ static SkuTreeProvider createSkuTreeProvider(final CategoryResponse skuStatus, final String subCategory, final SkuDownloader2.SkuQuery request) {
            // Each provider gets its own SkuTreeCache, built from the status response, tree type
            // and query.
            return (new SkuTreeProvider(new SkuTreeCache(skuStatus, subCategory, request)));
        }
    }

    public static class BrandStoreSettingProvider extends CacheProviders.GsonCacheHelper<BrandStoreSettingResponse, BrandStoreSettingResponse> {
        BrandStoreSettingProvider(Gson gson, TypeToken<BrandStoreSettingResponse> typeToken, StringPreferenceCacheProvider cache) {
            super(gson, typeToken, cache);
        }

        /**
         * Stores the response and returns it unchanged.
         */
        @Override
        public BrandStoreSettingResponse save(BrandStoreSettingResponse result) {
            store(result);
            return result;
        }

        public static BrandStoreSettingProvider createProvider(final String brandId, final String storeLocale) {
            Gson gson = GsonBaseResponse.GSON;
            TypeToken<BrandStoreSettingResponse> typeToken = new TypeToken<BrandStoreSettingResponse>() {};
            // The cache is keyed by brand id and store locale, so each pair has its own entry.
            StringPreferenceCacheProvider cache = new BrandStoreSettingCache(brandId, storeLocale);

            return (new BrandStoreSettingProvider(gson, typeToken, cache));
        }
    }

    /**
     * Never returns null: a missing or empty cached string yields a new empty
     * BrandStoreSettingResponse. It reads only the cache.
     */
    public static BrandStoreSettingResponse getBrandStoreSetting(String brandId, String locale) {
        BrandStoreSettingCache request = new BrandStoreSettingCache(brandId, locale);
        BrandStoreSettingResponse response = request.loadBrandStoreSetting();
        return response != null ? response : new BrandStoreSettingResponse();
    }

    public static class BrandStoreSettingCache extends StringPreferenceCacheProvider {
        private final String brandId;
        private final String storeLocale;

        /**
         * Evicts the brand store settings preference file, logging instead of throwing on failure.
         */
        static void clearAll() {
            evictAllCache();
        }

        /**
         * Same as clearAll, but through the policy's evictAllNow.
         */
        static void clearAllRightNow() {
            evictAllCacheRightNow();
        }

        /* package */ BrandStoreSettingCache(String brandId, String storeLocale) {
            this.brandId = brandId;
            this.storeLocale = storeLocale;
        }

        @Override
        protected CachePolicy createPolicy() {
            String preferenceName = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.GetBrandStoreSettingCacheProvider";
            // Example: brand "b1" with locale "en_US" gives the key
            // "GetBrandStoreSettingCacheProvider_b1_en_US", and a null part joins as "null". This
            // policy sets no expiry or extra condition.
            String cacheKey = "GetBrandStoreSettingCacheProvider_" + brandId + "_" + storeLocale;

            return createCache(preferenceName, cacheKey);
        }

        /**
         * Delegates unchanged to the superclass.
         */
        @Override
        public void put(String key) {
            super.put(key);
        }

        /**
         * Builds a policy over a PreferenceStore backed by the database preferences of that name.
         */
        private static CachePolicy createCache(String preferenceName, String cacheKey) {
            return (new CachePolicy.Builder(new PreferenceStore(DatabaseSharedPreferences.get(preferenceName)), cacheKey).build());
        }

        /**
         * Evicts all brand store setting caches.
         */
        private static void evictAllCache() {
            try {
                String preferenceName = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.GetBrandStoreSettingCacheProvider";
                String cacheKey = "";

                // A policy on the shared file is built only to reach evictAll; failures are
                // logged, not thrown.
                CachePolicy cache = createCache(preferenceName, cacheKey);
                cache.evictAll();
            } catch (Throwable t) {
                ConsultationLog.error("GetBrandStoreSettingCacheProvider", "evictAllCache failed", t);
            }
        }

        /**
         * Evicts all brand store setting caches right now.
         */
        private static void evictAllCacheRightNow() {
            try {
                String preferenceName = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.GetBrandStoreSettingCacheProvider";
                String cacheKey = "";

                CachePolicy cache = createCache(preferenceName, cacheKey);
                cache.evictAllNow();
            } catch (Throwable t) {
                ConsultationLog.error("GetBrandStoreSettingCacheProvider", "evictAllCacheRightNow failed", t);
            }
        }

        /* package */
        BrandStoreSettingResponse loadBrandStoreSetting() {
            // An empty or null cached string means no entry and returns null; otherwise the store
            // response parser converts it.
            String response = get();
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            return StoreRequests.storeResponseParser().convert(response);
        }
    }

    /*package*/ static class SkuTreeCache extends StringPreferenceCacheProvider {
        /**
         * The status response checked by the expiry condition; null makes entries count as
         * expired.
         */
        private final CategoryResponse statusResponse;
        /**
         * Selects the preference file, and the SkuStatus entry that is compared.
         */
        private final String treeType;
        /**
         * Its skuType and language form the key inside the file; it must be non-null because
         * createPolicy reads its fields.
         */
        private final SkuDownloader2.SkuQuery request;

        static void clearAllCaches() {
            evictAllCache();
        }

        static void clearAllCachesNow() {
            evictAllCacheRightNow();
        }

        /**
         * Private, so instances come only from SkuTreeProvider.createSkuTreeProvider.
         */
        private SkuTreeCache(CategoryResponse statusResponse, String treeType, SkuDownloader2.SkuQuery request) {
            this.statusResponse = statusResponse;
            this.treeType = treeType;
            this.request = request;
        }

        /**
         * One preference file per tree type and one key per SKU type and language; an entry
         * expires after one day or when the timestamp condition reports expiry.
         */
        @Override
        protected CachePolicy createPolicy() {
            return
                    new CachePolicy.Builder(openPreferences("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + treeType),
                            buildCacheKey(request.skuType, request.language))
                            .expireAfter(1L, TimeUnit.DAYS)
                            .addCondition((store, key) -> createTimestampCache(store, key))
                            .build();
        }

        /**
         * The condition keeps its state under the key plus "_last_modified". It reports expiry
         * whenever there is no status response or hasSkuStatusChanged finds a change for treeType,
         * and its refresh does nothing.
         */
        private CachePolicy.Condition createTimestampCache(PreferenceStore store, String key) {
            return new CachePolicy.Condition(store, key + "_last_modified") {
                @Override
                protected boolean isExpired() {
                    return (statusResponse == null) || hasSkuStatusChanged(statusResponse, treeType);
                }

                @Override
                protected void refresh() {
                    // no op
                }
            };
        }

        private static PreferenceStore openPreferences(String name) {
            return new PreferenceStore(DatabaseSharedPreferences.get(name));
        }

        /**
         * Joins with "_" and skips nulls: type "lipstick" and language "en" give
         * "GetSkuTreeByTypeCacheProvider_lipstick_en", and a null language gives
         * "GetSkuTreeByTypeCacheProvider_lipstick".
         */
        private static String buildCacheKey(String category, String locale) {
            return Joiner.on("_").skipNulls().join("GetSkuTreeByTypeCacheProvider", category, locale);
        }

        /**
         * Evict all cache for all available sku tree type and locale.
         */
        private static void evictAllCache() {
            try {
                // Only the files of types returned by SkuManager2.getFeatureTypeNames are cleared,
                // using edit().clear().apply(); any failure stops the loop and is logged.
                Iterator iterator = SkuManager2.getFeatureTypeNames().iterator();
                while (iterator.hasNext()) {
                    String preferenceName = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + (String) iterator.next();
                    PreferenceStore skuTreeCache = openPreferences(preferenceName);
                    skuTreeCache.edit().clear().apply();
                }
            } catch (Throwable t) {
                ConsultationLog.error("GetSkuTreeByTypeCacheProvider", "evictAllCache failed", t);
            }
        }

        /**
         * Evict all cache for all available sku tree type and locale right now.
         */
        private static void evictAllCacheRightNow() {
            try {
                // The same walk as evictAllCache, but it calls clearNow on each store.
                Iterator iterator = SkuManager2.getFeatureTypeNames().iterator();
                while (iterator.hasNext()) {
                    String preferenceName = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + (String) iterator.next();
                    PreferenceStore skuTreeCache = openPreferences(preferenceName);
                    skuTreeCache.clearNow();
                }
            } catch (Throwable t) {
                ConsultationLog.error("GetSkuTreeByTypeCacheProvider", "evictAllCacheRightNow failed", t);
            }
        }
    }
}
