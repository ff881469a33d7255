/*
 * Keeps server responses in persistent preference stores and turns them back into response
 * objects. Each CacheHelper pairs save, which writes a fresh network result and returns what the
 * caller should use, with load, which rebuilds the value from storage. The JSONCacheProviders
 * singleton holds one instance of every provider, lists them all for clearAll, and lends its
 * providers to the helpers, so keyed helpers of one kind share a single store. Expiry sits in each
 * provider's CachePolicy: fixed lifetimes of an hour or a day, plus conditions tied to the account
 * country or to the skincare status's last-modified time. Saving or loading a makeup tree also
 * empties the local makeup tables and feeds MakeupItemTreeManager, so the caches and the in-memory
 * trees change together.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.CachePolicy;
import com.pf.common.cache.provider.CacheProvider;
import com.pf.common.cache.provider.JSONCacheProvider;
import com.pf.common.cache.provider.JSONPreferenceCacheProvider;
import com.pf.common.cache.provider.PeriodicNetworkCacheProvider;
import com.pf.common.cache.provider.StringCacheProvider;
import com.pf.common.cache.provider.StringPreferenceCacheProvider;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.PreferenceStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.CategoryMetadataDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.CollageEntity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ApiResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BannerResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BuiltInColorResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.DownloadItemResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.LicenseStatusResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.NoticeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PerfectColorProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RacingModeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetLastModifiedResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TemplateListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TopNMakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.VendorListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandCatalogResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.SkinCareListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.MoreMakeupActivity;

import org.json.JSONObject;

/**
 * Holds no state of its own; every shared cache object lives in JSONCacheProviders.INSTANCE, and
 * the nested helpers reach it when they are built.
 */
public final class CacheProviders {

    /**
     * Returns at once. The future completes with true after every registered provider is cleared,
     * or fails with the first exception a clear throws, and then the providers after it in the
     * list keep their contents.
     */
    public static ListenableFuture<Boolean> clearAllAsync() {
        // ListenableFutureTask lets callers attach listeners instead of blocking on get(); the
        // task handed to the executor is the same object that is returned.
        final ListenableFutureTask<Boolean> future = ListenableFutureTask.create(() -> CacheProviders.clearAll());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return future;
    }

    /**
     * Returns a Boolean only to fit the Callable the future runs; failure shows up as an
     * exception, never as false.
     */
    private static Boolean clearAll() throws Exception {
        JSONCacheProviders.INSTANCE.clearAll();
        return true;
    }

    /**
     * Clears just the category status and the three tree caches, on the caller's thread, so the
     * next tree request cannot be served from storage. The makeup database tables, the tree
     * manager and every other provider keep their contents.
     */
    public static void clearTreeCaches() {
        JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
        JSONCacheProviders.INSTANCE.fullTree.clear();
        JSONCacheProviders.INSTANCE.editTree.clear();
        JSONCacheProviders.INSTANCE.liveTree.clear();
    }

    /**
     * Unlike the other helpers, stores one entry per template, keyed by template id, in the shared
     * filter provider instead of one blob for the whole response.
     */
    public static final class FilterCacheListHelper implements CacheHelper<List<CollageEntity>, TemplateListResponse> {
        /**
         * Taken from the singleton when the helper is built, so every FilterCacheListHelper reads
         * and writes the same store.
         */
        private final JSONCacheProvider filterCache = JSONCacheProviders.INSTANCE.filterCacheProvider;
        /**
         * Ids that loadEntries must find. They are fixed at construction, so load succeeds only if
         * earlier saves wrote templates whose ids cover all of them.
         */
        private final Collection<String> keys;

        FilterCacheListHelper(final Collection<String> keys) {
            this.keys = keys;
        }

        /**
         * Rebuilds one CollageEntity per key, in the order of keys. If any lookup or CollageEntity
         * constructor throws, the whole list is dropped and null is returned rather than a partial
         * list. An empty keys collection gives an empty list, because 0 equals 0.
         */
        public List<CollageEntity> loadEntries() {
            List<CollageEntity> result = Lists.newArrayList();
            for (String key : keys) {
                try {
                    result.add(new CollageEntity(filterCache.get(key)));
                } catch (Exception ex) {
                    // Setting null before breaking is what makes the check below reject the
                    // result. For example, keys [a, b] with b failing gives null, not [a].
                    result = null;
                    break;
                }
            }
            // Duplicate keys each add their own entry, so the size still matches. A list shorter
            // than keys is treated the same as a failure.
            if (result != null && result.size() == keys.size())
                return result;
            else
                return null;
        }

        /**
         * Each template overwrites any earlier entry with the same id. Ids that are absent from
         * entries keep whatever was stored before.
         */
        public void saveEntries(final List<CollageEntity> entries) {
            for (CollageEntity entity : entries) {
                filterCache.put(entity.getId(), entity.toJSONObject());
            }
        }

        /**
         * Returns the network list itself, not a reread copy, so the caller has every template
         * even when a later load for a different set of keys would miss some.
         */
        @Override
        public List<CollageEntity> save(final TemplateListResponse networkResult) {
            saveEntries(networkResult.getTemplates());
            return networkResult.getTemplates();
        }

        @Override
        public List<CollageEntity> load() {
            return loadEntries();
        }

        /**
         * Exposes the filter provider's policy to callers; neither load nor save in this helper
         * consults it.
         */
        public CachePolicy getCacheInfo() {
            return filterCache.getCachePolicy();
        }
    }
    /**
     * Stores a MakeupCollectionResponse as a Gson string under the given key in the shared makeup
     * collection provider, so each key is an independent entry in one store.
     */
    static class MakeupCollectionHelper extends PreferenceCacheHelper<MakeupCollectionResponse, MakeupCollectionResponse> {

        protected MakeupCollectionHelper(final String key) {
            super(key, GsonBaseResponse.GSON, new TypeToken<MakeupCollectionResponse>() {
            }, JSONCacheProviders.INSTANCE.makeupCollectionProvider);
        }

        /**
         * Hands back the same object it wrote rather than reading it back through Gson.
         */
        @Override
        public MakeupCollectionResponse save(final MakeupCollectionResponse networkResult) {
            store(networkResult);
            return networkResult;
        }
    }
    /**
     * Caches the perfect-color product response as one Gson string in a single-value provider with
     * a one-day lifetime.
     */
    public static class PerfectColorProductsHelper extends GsonCacheHelper<PerfectColorProductsResponse, PerfectColorProductsResponse> {

        PerfectColorProductsHelper(final Gson gson,
                                   final TypeToken<PerfectColorProductsResponse> responseToken, final StringPreferenceCacheProvider cache) {
            super(gson, responseToken, cache);
        }

        @Override
        public PerfectColorProductsResponse save(final PerfectColorProductsResponse networkResult) {
            store(networkResult);
            return networkResult;
        }

        /**
         * Each call builds a new provider over the same preference store name. JSONCacheProviders
         * calls it once and registers that provider for clearAll.
         */
        static PerfectColorProductsHelper create8() {
            return new PerfectColorProductsHelper(GsonBaseResponse.GSON, new TypeToken<PerfectColorProductsResponse>() {
            }, new PerfectColorProductsProvider());
        }
    }
    /**
     * Keeps the vendor list response as one Gson string; SkuBrandOrderProvider's policy drops it
     * after a day.
     */
    public static class SkuBrandOrderHelper extends GsonCacheHelper<VendorListResponse, VendorListResponse> {

        SkuBrandOrderHelper(final Gson gson, final TypeToken<VendorListResponse> responseToken,
                            final StringPreferenceCacheProvider cache) {
            super(gson, responseToken, cache);
        }

        @Override
        public VendorListResponse save(final VendorListResponse networkResult) {
            store(networkResult);
            return networkResult;
        }

        /**
         * The anonymous TypeToken subclass keeps VendorListResponse as the runtime type that Gson
         * reads back.
         */
        static SkuBrandOrderHelper create4() {
            return new SkuBrandOrderHelper(GsonBaseResponse.GSON, new TypeToken<VendorListResponse>() {
            }, new SkuBrandOrderProvider());
        }
    }
    /**
     * Keeps the banner response as one Gson string with a one-day lifetime.
     */
    public static class BannerHelper extends GsonCacheHelper<BannerResponse, BannerResponse> {

        BannerHelper(final Gson gson, final TypeToken<BannerResponse> responseToken, final StringPreferenceCacheProvider cache) {
            super(gson, responseToken, cache);
        }

        @Override
        public BannerResponse save(final BannerResponse networkResult) {
            store(networkResult);
            return networkResult;
        }

        /**
         * Creates a fresh BannerProvider. Only the helper held by JSONCacheProviders has its
         * provider in the clearAll registry.
         */
        static BannerHelper create7() {
            return new BannerHelper(GsonBaseResponse.GSON, new TypeToken<BannerResponse>() {
            }, new BannerProvider());
        }
    }
    /**
     * Caches the racing mode response as a single Gson string with a one-day lifetime.
     */
    public static class RacingModeHelper extends GsonCacheHelper<RacingModeResponse, RacingModeResponse> {

        RacingModeHelper(final Gson gson, final TypeToken<RacingModeResponse> responseToken,
                         final StringPreferenceCacheProvider cache) {
            super(gson, responseToken, cache);
        }

        @Override
        public RacingModeResponse save(final RacingModeResponse networkResult) {
            store(networkResult);
            return networkResult;
        }

        /**
         * Factory used once by JSONCacheProviders, which also registers the provider it creates.
         */
        static RacingModeHelper create9() {
            return new RacingModeHelper(GsonBaseResponse.GSON, new TypeToken<RacingModeResponse>() {
            }, new RacingModeProvider());
        }
    }
    /**
     * Caches the SKU set last-modified response. Its provider uses the same preference store name
     * as RacingModeProvider, with its own primary key.
     */
    public static class SkuSetIdListHelper extends GsonCacheHelper<SkuSetLastModifiedResponse, SkuSetLastModifiedResponse> {

        SkuSetIdListHelper(final Gson gson,
                           final TypeToken<SkuSetLastModifiedResponse> responseToken, final StringPreferenceCacheProvider cache) {
            super(gson, responseToken, cache);
        }

        @Override
        public SkuSetLastModifiedResponse save(final SkuSetLastModifiedResponse
                                                                                networkResult) {
            store(networkResult);
            return networkResult;
        }

        /**
         * Builds the helper with the shared GsonBaseResponse.GSON instance, so these strings use
         * the same Gson settings as the other response helpers.
         */
        static SkuSetIdListHelper create5() {
            return new SkuSetIdListHelper(GsonBaseResponse.GSON, new TypeToken<SkuSetLastModifiedResponse>() {
            }, new SkuSetIdListProvider());
        }
    }
    /**
     * Caches the top-N collection response as one Gson string with a one-day lifetime. The helper
     * is package-private, unlike most of the helpers here.
     */
    static class TopNMakeupCollectionHelper extends GsonCacheHelper<TopNMakeupCollectionResponse, TopNMakeupCollectionResponse> {

        TopNMakeupCollectionHelper(final Gson gson,
                                   final TypeToken<TopNMakeupCollectionResponse> responseToken, final StringPreferenceCacheProvider cache) {
            super(gson, responseToken, cache);
        }

        @Override
        public TopNMakeupCollectionResponse save(final TopNMakeupCollectionResponse networkResult) {
            store(networkResult);
            return networkResult;
        }

        static TopNMakeupCollectionHelper create6() {
            return new TopNMakeupCollectionHelper(GsonBaseResponse.GSON, new TypeToken<TopNMakeupCollectionResponse>() {
            }, new TopNMakeupCollectionProvider());
        }
    }
    /**
     * Caches skincare status on its own one-day timer. The last-modified time it holds is what
     * decides whether SkincareDataListHelper's cached catalog is still current.
     */
    public static class SkincareStatusHelper extends
            GsonCacheHelper<SkinCareListResponse, SkinCareListResponse> {

        SkincareStatusHelper(final Gson gson,
                             final TypeToken<SkinCareListResponse> responseToken, final StringPreferenceCacheProvider statusCache) {
            super(gson, responseToken, statusCache);
        }

        /**
         * Storing a newer status can make the cached brand catalog count as expired on its next
         * check, through the condition in SkincareDataListProvider.
         */
        @Override
        public SkinCareListResponse save(final SkinCareListResponse networkResult) {
            store(networkResult);
            return networkResult;
        }

        static SkincareStatusHelper create3() {
            return new SkincareStatusHelper(GsonBaseResponse.GSON, new TypeToken<SkinCareListResponse>() {
            }, new SkincareStatusProvider());
        }
    }
    /**
     * Caches the brand catalog response. Its provider sets no fixed lifetime and expires only when
     * the skincare status reports a newer modification time.
     */
    public static class SkincareDataListHelper extends GsonCacheHelper<BrandCatalogResponse, BrandCatalogResponse> {

        SkincareDataListHelper(final Gson gson, final TypeToken<BrandCatalogResponse> responseToken,
                               final StringPreferenceCacheProvider cache) {
            super(gson, responseToken, cache);
        }

        @Override
        public BrandCatalogResponse save(final BrandCatalogResponse networkResult) {
            store(networkResult);
            return networkResult;
        }

        static SkincareDataListHelper create2() {
            return new SkincareDataListHelper(GsonBaseResponse.GSON, new TypeToken<BrandCatalogResponse>() {
            }, new SkincareDataListProvider());
        }
    }
    /**
     * Base for Gson entries addressed by an explicit key inside a multi-entry StringCacheProvider.
     * Gson returns null for a null string, so an entry that reads back as null loads as null,
     * while malformed JSON makes load throw.
     */
    public static abstract class PreferenceCacheHelper<Result, NetworkResult> implements CacheHelper<Result, NetworkResult> {
        private final Gson gson;
        protected final StringCacheProvider cache;
        private final Type type;
        /**
         * Public so callers can see which entry this helper addresses in the shared store.
         */
        public final String key;

        protected PreferenceCacheHelper(final String key, final Gson gson,
                                        final TypeToken<NetworkResult> responseToken, final StringCacheProvider cache) {
            this.gson = gson;
            this.cache = cache;
            // Captured once from the TypeToken so the generic type survives erasure. It is the
            // NetworkResult type, yet load returns Result; that holds because every subclass here
            // uses one type for both parameters.
            this.type = responseToken.getType();
            this.key = key;
        }

        public StringCacheProvider getCache() {
            return cache;
        }

        /**
         * Performs no expiry check itself; the key has no policy at this level.
         */
        public Result load() {
            return gson.fromJson(cache.get(key), type);
        }

        public void store(final Result result) {
            cache.put(key, gson.toJson(result));
        }
    }
    /**
     * Same Gson round trip as PreferenceCacheHelper, but against a StringPreferenceCacheProvider
     * that holds a single value under its own CachePolicy, so there is no key and each provider
     * holds exactly one response.
     */
    public static abstract class GsonCacheHelper<Result, NetworkResult> implements CacheHelper<Result, NetworkResult> {
        private final Gson gson;
        protected final StringPreferenceCacheProvider cache;
        private final Type type;

        protected GsonCacheHelper(final Gson gson, final TypeToken<NetworkResult> responseToken,
                                  final StringPreferenceCacheProvider cache) {
            this.gson = gson;
            this.cache = cache;
            this.type = responseToken.getType();
        }

        public StringPreferenceCacheProvider getCache() {
            return cache;
        }

        /**
         * A value that was never stored reads back as null through Gson. The method checks no
         * expiry itself.
         */
        public Result load() {
            return gson.fromJson(cache.get(), type);
        }

        /**
         * Replaces the previous value outright; nothing from the older response is merged.
         */
        public void store(final Result result) {
            cache.put(gson.toJson(result));
        }
    }
    /**
     * Stores the launcher feed as the response's own JSON in a single-value provider whose policy
     * adds a one-day lifetime and a country check.
     */
    static final class LauncherFeedHelper extends JsonCacheHelper<GetLauncherFeedResponse, GetLauncherFeedResponse> {

        LauncherFeedHelper() {
            super(JSONCacheProviders.INSTANCE.getLauncherFeedCache);
        }

        @Override
        protected GetLauncherFeedResponse parseJson(final JSONObject json) {
            return parseLauncherFeed(json);
        }

        /**
         * Writes the toJSONObject form, which parseLauncherFeed later turns back into a response
         * through toString and the GetLauncherFeedResponse constructor.
         */
        @Override
        public GetLauncherFeedResponse save(final GetLauncherFeedResponse networkResult) {
            cache.put(networkResult.toJSONObject());
            return networkResult;
        }

        /**
         * Any Throwable, including a NullPointerException from a null json, becomes null, so an
         * absent or unreadable feed loads as null instead of throwing.
         */
        protected GetLauncherFeedResponse parseLauncherFeed(final JSONObject json) {
            try {
                return new GetLauncherFeedResponse(json.toString());
            } catch (final Throwable throwable) {
                return null;
            }
        }

    }
    /**
     * Caches the built-in color response in a single-value JSON store with a one-day lifetime.
     */
    static class BuiltInColorHelper extends JsonCacheHelper<BuiltInColorResponse, BuiltInColorResponse> {

        protected BuiltInColorHelper() {
            super(JSONCacheProviders.INSTANCE.getBuiltInColorCache);
        }

        @Override
        public BuiltInColorResponse save(final BuiltInColorResponse networkResult) {
            // Returns the input object, so the caller is not affected by whether the stored JSON
            // parses back.
            cache.put(networkResult.toJSONObject());
            return networkResult;
        }

        /**
         * Uses the same swallow-to-null pattern as the other parsers; a constructor failure on bad
         * JSON gives null.
         */
        public BuiltInColorResponse parseBuiltInColor(final JSONObject json) {
            try {
                return new BuiltInColorResponse(json.toString());
            } catch (final Throwable throwable) {
                return null;
            }
        }

        @Override
        public BuiltInColorResponse parseJson(final JSONObject json) {
            return parseBuiltInColor(json);
        }
    }
    /**
     * Keeps one customer info entry per customer id in the periodic provider. Save is inherited
     * from KeyedCacheHelper, so the value returned after saving has been through a JSON round
     * trip.
     */
    static class CustomerInfoHelper extends KeyedCacheHelper<CustomerResponseParser, CustomerResponseParser> {

        protected CustomerInfoHelper(final String customerID) {
            super(customerID, JSONCacheProviders.INSTANCE.getCustomerInfoCache);
        }

        @Override
        protected CustomerResponseParser parseJson(final JSONObject json) {
            return parseCustomerInfo(json);
        }

        protected CustomerResponseParser parseCustomerInfo(final JSONObject json) {
            try {
                return new CustomerResponseParser(json.toString());
            } catch (final Throwable throwable) {
                return null;
            }
        }

    }
    /**
     * Keeps notices keyed by category id. The parser receives the cached JSON text and a fresh
     * empty list.
     */
    static class NoticeHelper extends KeyedCacheHelper<NoticeResponse, NoticeResponse> {

        NoticeHelper(final String categoryID) {
            super(categoryID, JSONCacheProviders.INSTANCE.noticeCache);
        }

        @Override
        protected NoticeResponse parseJson(final JSONObject json) {
            return parseNotices(json);
        }

        protected NoticeResponse parseNotices(final JSONObject json) {
            try {
                return new NoticeResponse(json.toString(), new ArrayList<>());
            } catch (final Throwable throwable) {
                return null;
            }
        }

    }
    /**
     * Keeps download item responses keyed by makeup item id. DownloadItemCacheProvider only names
     * its preference store and sets no CachePolicy.
     */
    static class DownloadItemHelper
            extends KeyedCacheHelper<DownloadItemResponse, DownloadItemResponse> {

        DownloadItemHelper(final String makeupItemID) {
            super(makeupItemID, JSONCacheProviders.INSTANCE.downloadItemCache);
        }

        @Override
        protected DownloadItemResponse parseJson(final JSONObject json) {
            return parseDownloadItems(json);
        }

        protected DownloadItemResponse parseDownloadItems(final JSONObject json) {
            try {
                return new DownloadItemResponse(json.toString());
            } catch (final Throwable throwable) {
                return null;
            }
        }

    }
    /**
     * Caches one makeup tree per display type, and the display type supplies the tree cache to
     * use. Unlike the other helpers, both save and load push the tree into MakeupItemTreeManager.
     */
    static class MakeupTreeHelper extends JsonCacheHelper<GetTreeResponse, GetTreeResponse> {
        /**
         * Passed to updateTree so the manager replaces the tree for this type only.
         */
        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        MakeupTreeHelper(final MakeupItemTreeManager.DisplayMakeupType displayType) {
            super(displayType.getTreeCache());
            this.displayType = displayType;
        }

        @Override
        public GetTreeResponse parseJson(final JSONObject json) {
            return parseMakeupTree(json);
        }

        /**
         * Order matters. Status is read first because updateTree takes it. Both makeup tables are
         * emptied before the rebuild so no rows from the previous tree survive. The cache write
         * comes after updateTree, so a tree that throws there is never cached. Any Throwable stops
         * the sequence where it happened and the network result is still returned, so the tables
         * may already be empty while the cached tree and version are unchanged.
         */
        @Override
        public GetTreeResponse save(final GetTreeResponse networkResult) {
            try {
                MakeupItemTreeManager manager = MakeupItemTreeManager.INSTANCE;
                // Can be null when status was never cached or fails to parse; that null is handed
                // straight to updateTree.
                CategoryResponse status = JSONCacheProviders.INSTANCE.statusHelper.loadCached();
                MakeupItemDAO.deleteAll(YmkDatabaseHelper.getWritableDatabase2());
                CategoryMetadataDAO.deleteAll(YmkDatabaseHelper.getWritableDatabase2());
                manager.updateTree(displayType, status, networkResult.getTree());
                cache.put(new JSONObject().put("tree", networkResult.getTree().getJson())); // what load() reads
                // Written only after the tree is cached, so this version key never runs ahead of a
                // successful cache write.
                PreferenceHelper.put("MAKEUP_TREE_VERSION", TemplateUtils.TEMPLATE_VERSION);
                // Read after updateTree, so the map reflects the tree just applied. It then
                // updates the badge state under MoreMakeupActivity.BADGE_KEY.
                Map<Long, Long> map = manager.getNewItemMap();
                NetworkManager2.getInstance().getBadgeState().update(MoreMakeupActivity.BADGE_KEY, map);
                return networkResult;
            } catch (Throwable ex) {
                return networkResult;
            }
        }

        /** The cached tree (with the server down, on a later start) is the tree kept for the type, as a fetched one is. */
        @Override
        public GetTreeResponse load() {
            // With nothing cached, the manager is left untouched and null is returned.
            final GetTreeResponse cached = loadCached();
            if (cached != null) {
                MakeupItemTreeManager.INSTANCE.updateTree(displayType, JSONCacheProviders.INSTANCE.statusHelper.loadCached(), cached.getTree());
            }
            return cached;
        }

        /**
         * Expects the {"tree": ...} wrapper that save writes. A missing "tree" member, or one that
         * is not a JSONObject, throws inside the try and yields null.
         */
        public GetTreeResponse parseMakeupTree(final JSONObject json) {
            try {
                return new GetTreeResponse(new GetTreeResponse.MakeupItemTree((JSONObject) json.get("tree")));
            } catch (final Throwable throwable) {
                return null;
            }
        }

    }
    /**
     * Caches the category status in a single-value store with a one-hour lifetime.
     * MakeupTreeHelper reads it while building trees, and clearTreeCaches clears it together with
     * the trees.
     */
    public static class StatusHelper extends JsonCacheHelper<CategoryResponse, CategoryResponse> {

        StatusHelper(final JSONPreferenceCacheProvider cache) {
            super(cache);
        }

        @Override
        public CategoryResponse parseJson(final JSONObject json) {
            return parseStatus(json);
        }

        @Override
        public CategoryResponse save(final CategoryResponse networkResult) {
            // Stores the toJSONObject form, which parseStatus reads back through the
            // CategoryResponse constructor.
            cache.put(networkResult.toJSONObject());
            return networkResult;
        }

        /**
         * Public, and called through loadCached by the tree helper. Bad or missing JSON gives null
         * rather than an exception.
         */
        public CategoryResponse parseStatus(final JSONObject json) {
            try {
                return new CategoryResponse(json.toString());
            } catch (final Throwable throwable) {
                return null;
            }
        }

    }
    /**
     * Keeps license status keyed by contest id, with the parsing written inline instead of in a
     * separate method.
     */
    static class LicenseStatusCacheHelper extends KeyedCacheHelper<LicenseStatusResponse, LicenseStatusResponse> {

        LicenseStatusCacheHelper(final String contestId) {
            super(contestId, JSONCacheProviders.INSTANCE.licenseStatusCache);
        }

        @Override
        protected LicenseStatusResponse parseJson(final JSONObject json) {
            try {
                return new LicenseStatusResponse(json.toString());
            } catch (final Throwable throwable) {
                return null;
            }
        }
    }
    /**
     * Keeps makeup item lists keyed by category id in a provider that only names its preference
     * store.
     */
    static class MakeupItemListHelper extends KeyedCacheHelper<MakeupItemListResponse, MakeupItemListResponse> {

        MakeupItemListHelper(final String categoryID) {
            super(categoryID, JSONCacheProviders.INSTANCE.getMakeupItemListCache);
        }

        @Override
        protected MakeupItemListResponse parseJson(final JSONObject json) {
            return parseMakeupItemList(json);
        }

        protected MakeupItemListResponse parseMakeupItemList(final JSONObject json) {
            try {
                return new MakeupItemListResponse(json.toString());
            } catch (final Throwable throwable) {
                return null;
            }
        }

    }
    /**
     * Base for JSON responses stored under a key in a multi-entry JSONCacheProvider. Both type
     * parameters must be ApiResponse so that save can call toJSONObject.
     */
    public static abstract class KeyedCacheHelper<Result extends ApiResponse, NetworkResult extends ApiResponse> implements CacheHelper<Result, NetworkResult> {
        protected final JSONCacheProvider cache;
        public final String key;

        KeyedCacheHelper(final String key, final JSONCacheProvider cache) {
            this.cache = cache;
            this.key = key;
        }

        public JSONCacheProvider getCache() {
            return cache;
        }

        /**
         * Every subclass here turns parse failures into null, including an entry that reads back
         * as null, so callers get null rather than an exception.
         */
        public Result loadCached() {
            return parseJson(cache.get(key));
        }

        protected abstract Result parseJson(final JSONObject json);

        /**
         * Writes the response's JSON, then parses a second toJSONObject() through the subclass, so
         * the caller gets what load would build later. If that parse fails, the entry is still
         * written but save returns null.
         */
        public Result save(final NetworkResult networkResult) {
            cache.put(key, networkResult.toJSONObject());
            return parseJson(networkResult.toJSONObject());
        }

        /**
         * Delegates to loadCached. The keyed providers here have no CachePolicy, so entries stay
         * until they are overwritten or cleared.
         */
        @Override
        public Result load() {
            return loadCached();
        }

    }
    /**
     * Same shape as KeyedCacheHelper, but for a single-value JSONPreferenceCacheProvider with a
     * CachePolicy, so there is no key. Each subclass supplies its own save.
     */
    public static abstract class JsonCacheHelper<Result extends ApiResponse, NetworkResult extends ApiResponse> implements CacheHelper<Result, NetworkResult> {
        protected final JSONPreferenceCacheProvider cache;

        protected JsonCacheHelper(final JSONPreferenceCacheProvider cache) {
            this.cache = cache;
        }

        public JSONPreferenceCacheProvider getCache() {
            return cache;
        }

        /**
         * MakeupTreeHelper calls this directly, both on the status helper and inside its own load.
         * For tree helpers it parses without the tree manager side effect that load adds.
         */
        public Result loadCached() {
            return parseJson(cache.get());
        }

        @Override
        public Result load() {
            return loadCached();
        }

        protected abstract Result parseJson(final JSONObject json);

    }
    /**
     * Every helper here implements this contract. Save receives a fresh network result, persists
     * it and returns the value to use. Load rebuilds the value from storage, and null means no
     * usable cached value was found.
     */
    public interface CacheHelper<Result, NetworkResult> {

        Result save(final NetworkResult networkResult);

        Result load();

    }
    /** Invalidates the cached entry when the account country changes. */
    private static final class CountryScopedCache extends CachePolicy.Condition {

        /**
         * The condition's preference key is the entry key plus "_COUNTRY". For the launcher feed
         * that gives GET_LAUNCHER_FEED_COUNTRY, stored beside the entry it guards.
         */
        CountryScopedCache(final PreferenceStore preferences, final String key) {
            super(preferences, key + "_COUNTRY");
        }

        @Override
        protected boolean isExpired() {
            // A missing stored country reads as "", so an entry cached before any refresh counts
            // as expired unless AccountManager.getCountryCode() also returns an empty value.
            // TextUtils.equals treats two nulls as equal.
            return !TextUtils.equals(preferences.getString(key, ""), AccountManager.getCountryCode());
        }

        /**
         * Stores the country in effect now, which isExpired compares against later. If refresh
         * records US and the account later reports JP, the entry counts as expired.
         */
        @Override
        protected void refresh() {
            preferences.put(key, AccountManager.getCountryCode());
        }
    }
    /**
     * Enum singleton holding one instance of every provider and every single-value helper. The
     * keyed helpers and FilterCacheListHelper borrow providers from here, and clearAll walks the
     * list.
     */
    public enum JSONCacheProviders {
        INSTANCE;

        /**
         * Filled in the constructor. A provider left out of this list would survive clearAll.
         */
        private final List<CacheProvider> all = new ArrayList<>();
        /**
         * Public because it is used outside the enum: MakeupTreeHelper reads it when saving and
         * loading trees, and clearTreeCaches clears its provider.
         */
        public final StatusHelper statusHelper = new StatusHelper(new StatusCacheProvider());
        final JSONPreferenceCacheProvider fullTree = new FullTreeCacheProvider();
        final JSONPreferenceCacheProvider editTree = new EditTreeCacheProvider();
        final JSONPreferenceCacheProvider liveTree = new LiveTreeCacheProvider();
        final JSONCacheProvider downloadItemCache = new DownloadItemCacheProvider();
        final JSONCacheProvider noticeCache = new NoticeCacheProvider();
        final JSONCacheProvider getMakeupItemListCache = new MakeupItemListCacheProvider();
        final JSONCacheProvider licenseStatusCache = new LicenseStatusCacheProvider();
        /**
         * Public, with no helper in this file, but still registered so clearAll reaches it.
         */
        public final JSONCacheProvider promotionPageCache = new PromotionPageCacheProvider();
        final JSONPreferenceCacheProvider getBuiltInColorCache = new BuiltInColorCacheProvider();
        public final JSONPreferenceCacheProvider getLauncherFeedCache = new LauncherFeedProvider();
        /**
         * Declared as PeriodicNetworkCacheProvider, and CustomerInfoHelper passes it to
         * KeyedCacheHelper as a JSONCacheProvider.
         */
        public final PeriodicNetworkCacheProvider getCustomerInfoCache = new CustomerInfoCacheProvider();
        /**
         * Built by the helpers' factories. The constructor below registers their providers through
         * getCache().
         */
        final SkincareStatusHelper skincareStatusCacheHelper = SkincareStatusHelper.create3();
        final SkincareDataListHelper skincareDataListCacheHelper = SkincareDataListHelper.create2();
        final StringCacheProvider skincareBrandCache = new SkincareBrandCacheProvider();
        final StringCacheProvider skincareProductCache = new SkincareProductCacheProvider();

        final PerfectColorProductsHelper productsForPerfectColorCacheHelper = PerfectColorProductsHelper.create8();

        final SkuBrandOrderHelper skuBrandOrderCacheHelper = SkuBrandOrderHelper.create4();

        final BannerHelper bannerCacheHelper = BannerHelper.create7();
        final RacingModeHelper racingModeHelper = RacingModeHelper.create9();
        final JSONCacheProvider filterCacheProvider = new FilterCacheProvider();
        final StringCacheProvider makeupCollectionProvider = new MakeupCollectionProvider();
        final SkuSetIdListHelper skuSetIDListHelper = SkuSetIdListHelper.create5();
        final TopNMakeupCollectionHelper topNMakeupCollectionHelper = TopNMakeupCollectionHelper.create6();

        /**
         * Field initializers run before this body, so every field is already set when it is added.
         * A new provider field needs a matching add here for clearAll to reach it.
         */
        JSONCacheProviders() {
            all.add(statusHelper.getCache());
            all.add(fullTree);
            all.add(editTree);
            all.add(liveTree);
            all.add(downloadItemCache);
            all.add(noticeCache);
            all.add(getMakeupItemListCache);
            all.add(licenseStatusCache);
            all.add(promotionPageCache);
            all.add(getBuiltInColorCache);
            all.add(getLauncherFeedCache);
            all.add(getCustomerInfoCache);
            all.add(skincareStatusCacheHelper.getCache());
            all.add(skincareDataListCacheHelper.getCache());
            all.add(skincareBrandCache);
            all.add(skincareProductCache);
            all.add(productsForPerfectColorCacheHelper.getCache());
            all.add(skuBrandOrderCacheHelper.getCache());
            all.add(bannerCacheHelper.getCache());
            all.add(racingModeHelper.getCache());
            all.add(filterCacheProvider);
            all.add(makeupCollectionProvider);
            all.add(skuSetIDListHelper.getCache());
            all.add(topNMakeupCollectionHelper.getCache());
        }

        /**
         * Clears in registration order and stops at the first exception, which clearAllAsync
         * reports through its future.
         */
        void clearAll() {
            for (CacheProvider cache : all) {
                cache.clear();
            }
        }
    }
    /**
     * Expires the top-N collection after one day under TOP_N_COLLECTION, in a store wrapped from
     * DatabaseSharedPreferences.get.
     */
    private static class TopNMakeupCollectionProvider extends YMKStringPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore(DatabaseSharedPreferences.get("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.TopNMakeupCollectionCacheProvider")),
                    PrimaryKey.TOP_N_COLLECTION.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }
    /**
     * Uses the same preference store name as RacingModeProvider, with GET_SKU_SET_ID_LIST as its
     * primary key and a one-day lifetime.
     */
    private static class SkuSetIdListProvider extends YMKStringPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore(DatabaseSharedPreferences.get("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.GetRacingModeProvider")),
                    PrimaryKey.GET_SKU_SET_ID_LIST.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }
    /**
     * A plain StringCacheProvider with no CachePolicy. Entries are addressed by the key
     * MakeupCollectionHelper passes and stay until they are overwritten or cleared.
     */
    private static class MakeupCollectionProvider extends StringCacheProvider {

        @Override
        protected PreferenceStore createPreferences() {
            return new PreferenceStore(DatabaseSharedPreferences.get("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.MakeupCollectionCacheProvider"));
        }
    }
    /**
     * Expires the racing mode response one day after it is written, under GET_RACING_MODE.
     */
    private static class RacingModeProvider extends YMKStringPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore(DatabaseSharedPreferences.get("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.GetRacingModeProvider")),
                    PrimaryKey.GET_RACING_MODE.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }
    /**
     * Resolves PrimaryKey to this base class's enum, so GET_BANNER here is the string provider's
     * constant, not the JSON one.
     */
    private static class BannerProvider extends YMKStringPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore(DatabaseSharedPreferences.get("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.GetBannerCacheProvider")),
                    PrimaryKey.GET_BANNER.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }
    /**
     * Gives the vendor order a one-day lifetime under GET_SKU_BRAND_ORDER.
     */
    private static class SkuBrandOrderProvider extends YMKStringPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore(DatabaseSharedPreferences.get("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.GetSkuBrandOrderCacheProvider")),
                    PrimaryKey.GET_SKU_BRAND_ORDER.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }
    /**
     * Gives the perfect-color products a one-day lifetime under GET_PRODUCTS_FOR_PERFECT_COLOR.
     */
    private static class PerfectColorProductsProvider extends YMKStringPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore(DatabaseSharedPreferences.get("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.GetProductsForPerfectColorCacheProvider")),
                    PrimaryKey.GET_PRODUCTS_FOR_PERFECT_COLOR.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }
    /**
     * Sets no expireAfter; only the last-modified condition applies. It uses the same preference
     * store name as SkincareStatusProvider, with its own primary key.
     */
    private static class SkincareDataListProvider extends YMKStringPreferenceCacheProvider {

        /** Expires when the cached skincare status reports a newer modification time. */
        private CachePolicy.Condition createLastModifiedCache(final PreferenceStore preferences, final String key) {
            // The condition keeps its timestamp under the entry key plus "_last_modified" in the
            // policy's store.
            return new CachePolicy.Condition(preferences, key + "_last_modified") {
                @Override
                protected boolean isExpired() {
                    // -1 is the default when nothing has been recorded, so a never-refreshed entry
                    // is expired as soon as the status reports 0 or more. For example, a stored
                    // 100 against a status of 150 is expired; refresh writes 150, and the next
                    // check of 150 < 150 is false.
                    return this.preferences.getLong(this.key, -1) < getLastModified();
                }

                @Override
                protected void refresh() {
                    this.preferences.put(this.key, getLastModified());
                }

                // Missing status, unparseable status, or a null response all throw inside and give
                // 0. With -1 stored that still counts as expired, but any stored value of 0 or
                // more stays valid.
                private long getLastModified() {
                    try {
                        return JSONCacheProviders.INSTANCE.skincareStatusCacheHelper.load().getSkincareListLastModified();
                    } catch (final Throwable throwable) {
                        return 0;
                    }
                }
            };
        }

        @Override
        protected CachePolicy createPolicy() {
            // The method reference supplies the ConditionFactory, which receives the policy's
            // store and SKINCARE_DATA_LIST as key.
            return new CachePolicy.Builder(
                    new PreferenceStore(DatabaseSharedPreferences.get("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.SkincareStatusCacheProvider")),
                    PrimaryKey.SKINCARE_DATA_LIST.key)
                    .addCondition(this::createLastModifiedCache)
                    .build();
        }
    }
    /**
     * Expires skincare status after one day, which in turn drives when the data list is seen as
     * stale.
     */
    private static class SkincareStatusProvider extends YMKStringPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore(DatabaseSharedPreferences.get("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.SkincareStatusCacheProvider")),
                    PrimaryKey.SKINCARE_STATUS.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }
    /**
     * A plain string store with no policy and no helper in this file, registered only so clearAll
     * empties it.
     */
    private static class SkincareBrandCacheProvider extends StringCacheProvider {

        @Override
        protected PreferenceStore createPreferences() {
            return new PreferenceStore(DatabaseSharedPreferences.get("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.SkincareBrandCacheProvider"));
        }
    }
    /**
     * Same as the brand store: no policy, no helper here, and cleared by clearAll.
     */
    private static class SkincareProductCacheProvider extends StringCacheProvider {

        @Override
        protected PreferenceStore createPreferences() {
            return new PreferenceStore(DatabaseSharedPreferences.get("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.SkincareProductCacheProvider"));
        }
    }
    /**
     * Passes the store name straight to PreferenceStore, unlike the string providers that wrap
     * DatabaseSharedPreferences.get. It combines a one-day lifetime with CountryScopedCache.
     */
    private static final class LauncherFeedProvider extends YMKJSONPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.GetLauncherFeedCacheProvider"),
                    PrimaryKey.GET_LAUNCHER_FEED.key).expireAfter(1L, TimeUnit.DAYS).addCondition(new CachePolicy.ConditionFactory() {
                        @Override
                        public CachePolicy.Condition create(final PreferenceStore preferences, final String key) {
                            return new CountryScopedCache(preferences, key);
                        }
                    }).build();
        }
    }
    /**
     * A keyed JSON store with no CachePolicy, exposed publicly through promotionPageCache.
     */
    private static class PromotionPageCacheProvider extends JSONCacheProvider {

        @Override
        protected PreferenceStore createPreferences() {
            return new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.PromotionPageCacheProvider");
        }
    }
    /**
     * A keyed JSON store with no CachePolicy, holding one entry per template id for
     * FilterCacheListHelper.
     */
    private static class FilterCacheProvider extends JSONCacheProvider {
        @Override
        protected PreferenceStore createPreferences() {
            return new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.FilterCacheProvider");
        }
    }
    /**
     * Expires built-in colors after one day under BUILT_IN_COLOR.
     */
    private static class BuiltInColorCacheProvider extends YMKJSONPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.GetBuiltInColorCacheProvider"),
                    PrimaryKey.BUILT_IN_COLOR.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }
    /**
     * Entries are keyed per customer id by CustomerInfoHelper, with the period set under
     * GET_CUSTOMER_INFO.
     */
    private static class CustomerInfoCacheProvider extends YMKPeriodicNetworkCacheProvider {

        @Override
        protected PreferenceStore createPreferences() {
            // setPeriod runs inside createPreferences, so the one-day period is in place before
            // the store is returned.
            setPeriod(PrimaryKey.GET_CUSTOMER_INFO.key, 1L, TimeUnit.DAYS);
            return new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.GetCustomerInfoCacheProvider");
        }
    }
    /**
     * A keyed JSON store with no CachePolicy, for download items by makeup item id.
     */
    private static class DownloadItemCacheProvider extends JSONCacheProvider {

        @Override
        protected PreferenceStore createPreferences() {
            return new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.DownloadItemCacheProvider");
        }
    }
    /**
     * A keyed JSON store with no CachePolicy, for notices by category id.
     */
    private static class NoticeCacheProvider extends JSONCacheProvider {

        @Override
        protected PreferenceStore createPreferences() {
            return new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NoticeCacheProvider");
        }
    }
    /**
     * A keyed JSON store with no CachePolicy, for license status by contest id.
     */
    private static class LicenseStatusCacheProvider extends JSONCacheProvider {

        @Override
        protected PreferenceStore createPreferences() {
            return new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.LicenseStatusCacheProvider");
        }
    }
    /**
     * A keyed JSON store with no CachePolicy, for makeup item lists by category id.
     */
    private static class MakeupItemListCacheProvider extends JSONCacheProvider {

        @Override
        protected PreferenceStore createPreferences() {
            return new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.GetMakeupItemListCacheProvider");
        }
    }
    /**
     * Expires the live tree after one day under LIVE_TREE.
     */
    private static class LiveTreeCacheProvider extends YMKJSONPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.LiveTreeCacheProvider"),
                    PrimaryKey.LIVE_TREE.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }
    /**
     * Expires the edit tree after one day under EDIT_TREE.
     */
    private static class EditTreeCacheProvider extends YMKJSONPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.EditTreeCacheProvider"),
                    PrimaryKey.EDIT_TREE.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }
    /**
     * Uses the same preference store name as StatusCacheProvider, with FULL_TREE as its key and a
     * one-day lifetime.
     */
    private static class FullTreeCacheProvider extends YMKJSONPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.StatusCacheProvider"),
                    PrimaryKey.FULL_TREE.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }
    /**
     * The one-hour lifetime is shorter than the trees' one day, so status is refetched more often
     * than the trees it is used with.
     */
    private static class StatusCacheProvider extends YMKJSONPreferenceCacheProvider {

        @Override
        protected CachePolicy createPolicy() {
            return new CachePolicy.Builder(
                    new PreferenceStore("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.StatusCacheProvider"),
                    PrimaryKey.STATUS.key).expireAfter(1L, TimeUnit.HOURS).build();
        }
    }
    /**
     * Adds only a nested PrimaryKey enum. Subclasses resolve PrimaryKey to the enum of their own
     * base class.
     */
    private static abstract class YMKStringPreferenceCacheProvider extends StringPreferenceCacheProvider {

        protected enum PrimaryKey {
            SKINCARE_STATUS("SKINCARE_STATUS"),
            SKINCARE_DATA_LIST("SKINCARE_DATA_LIST"),
            GET_PRODUCTS_FOR_PERFECT_COLOR("GET_PRODUCTS_FOR_PERFECT_COLOR"),
            GET_SKU_BRAND_ORDER("GET_SKU_BRAND_ORDER"),
            GET_BANNER("GET_BANNER"),
            GET_RACING_MODE("GET_RACING_MODE"),
            GET_SKU_SET_ID_LIST("GET_SKU_SET_ID_LIST"),
            TOP_N_COLLECTION("TOP_N_COLLECTION"),;

            /**
             * Equal to the constant's name in every case; it is the key passed to
             * CachePolicy.Builder.
             */
            public final String key;

            PrimaryKey(final String key) {
                this.key = key;
            }
        }
    }
    /**
     * Base for the single-value JSON providers, with its own PrimaryKey set; each key equals its
     * constant's name.
     */
    private static abstract class YMKJSONPreferenceCacheProvider extends JSONPreferenceCacheProvider {

        protected enum PrimaryKey {
            STATUS("STATUS"),
            FULL_TREE("FULL_TREE"),
            EDIT_TREE("EDIT_TREE"),
            LIVE_TREE("LIVE_TREE"),
            BUILT_IN_COLOR("BUILT_IN_COLOR"),
            GET_LAUNCHER_FEED("GET_LAUNCHER_FEED"),
            GET_BANNER("GET_BANNER"),;

            public final String key;

            PrimaryKey(final String key) {
                this.key = key;
            }
        }
    }
    /**
     * Base for the periodic provider; its only key, GET_CUSTOMER_INFO, names the period that
     * CustomerInfoCacheProvider sets.
     */
    private static abstract class YMKPeriodicNetworkCacheProvider extends PeriodicNetworkCacheProvider {

        protected enum PrimaryKey {
            GET_CUSTOMER_INFO("GET_CUSTOMER_INFO"),
            ;

            public final String key;

            PrimaryKey(final String key) {
                this.key = key;
            }
        }
    }
}
