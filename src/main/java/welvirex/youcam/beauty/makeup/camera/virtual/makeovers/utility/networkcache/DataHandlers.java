/*
 * Supplies the cache half of a network-cache strategy, with one handler per request type. Each
 * nested handler extends CacheStrategies.DataHandler and answers three calls: getCachePolicy says
 * whether the kept copy is expired, getFromCache returns the kept copy as a Guava future that
 * usually fails on a miss, and updateCache stores a fresh network response and turns it into the
 * result. Storage differs by handler: CacheProviders helpers, AppPreferences JSON, SQLite tables
 * through DAO classes, a key-value store, Cache DAO rows, or nothing at all for pass-through
 * handlers. Several handlers share global state, such as the status response in
 * JSONCacheProviders.INSTANCE.statusHelper and PreferenceHelper keys, so one handler's updateCache
 * can change what another's getCachePolicy reports.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache;

import com.pf.common.checks.Checks;
import com.pf.common.utility.ExceptionUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cyberlink.beautycircle.BeautyCirclePreferences;
import com.cyberlink.beautycircle.model.database.Databases;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.Cache;
import com.perfectcorp.model.Model;
import com.pf.common.cache.PreferenceEntry;
import com.pf.common.cache.CachePolicy;
import com.pf.common.cache.provider.JSONCacheProvider;
import com.pf.common.cache.provider.StringCacheProvider;
import com.pf.common.database.KeyValueStore;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferenceStore;
import com.pf.common.utility.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.account.AccountMakeupDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyFilmMetadataDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipFilm;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipFilmSummary;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.CategoryMetadataDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MKCategoryV2Status;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupCategoryDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.CollageEntity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.BannerRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ApiResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BannerResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BeautyFilmListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandStoreSettingResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BuiltInColorResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ButtonPostIdsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ContestListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.DownloadItemResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.LicenseStatusResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.UploadResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.LauncherSettingsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.NoticeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PerfectColorProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PromotionPagesResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RacingModeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendationsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ServerTimestampResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetLastModifiedResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.StoreResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TemplateListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TopNMakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SettingsWithCountryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.VendorListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandCatalogResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.ProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.SkinCareListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.state.NewBadgeState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuCacheProviders;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ModifiedDateCacheUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.BeautyTipCategoryActivity;

import org.json.JSONObject;

/**
 * A holder for the handler types; the outer class declares no fields of its own, and all shared
 * state lives in the providers and preferences the handlers call.
 */
public final class DataHandlers {

    /**
     * Carried by the failed future of most getFromCache methods when the stored data is absent or
     * incomplete. It has no message or cause, so a miss can be told apart from a parse or database
     * exception by its type alone.
     */
    public static final class CacheMissingException extends RuntimeException {
    }

    /**
     * Base for handlers backed by a CacheProviders.JsonCacheHelper whose result and response types
     * are both ApiResponse. Loading and saving come from BaseCacheDataHandler, and expiry comes
     * from the helper's own cache.
     */
    public abstract static class AbstractJsonHelperDataHandler<Result extends ApiResponse, NetworkResponse extends ApiResponse>
            extends BaseCacheDataHandler<Result, NetworkResponse, CacheProviders.JsonCacheHelper<Result, NetworkResponse>> {
        /**
         * A typed copy of the same helper the base class keeps privately, so subclasses can reach
         * getCache() and other helper members without a cast.
         */
        protected final CacheProviders.JsonCacheHelper<Result, NetworkResponse> helper;

        AbstractJsonHelperDataHandler(CacheProviders.JsonCacheHelper<Result, NetworkResponse> helper) {
            super(helper);
            this.helper = helper;
        }

        /**
         * Expiry is whatever the helper's underlying cache policy reports. Subclasses such as
         * TreeDataHandler OR this flag with their own checks instead of replacing it.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return helper.getCache().getCachePolicy();
        }

    }

    /**
     * The same pattern for a CacheProviders.GsonCacheHelper, without the ApiResponse bound. Its
     * constructor is protected, so subclasses elsewhere in the package hierarchy can extend it.
     */
    public abstract static class AbstractCacheHelperDataHandler<Result, NetworkResponse>
            extends BaseCacheDataHandler<Result, NetworkResponse, CacheProviders.GsonCacheHelper<Result, NetworkResponse>> {
        /**
         * Kept so subclasses can query the helper's cache directly; BaseCacheDataHandler's own
         * copy is private.
         */
        protected final CacheProviders.GsonCacheHelper<Result, NetworkResponse> helper;

        protected AbstractCacheHelperDataHandler(CacheProviders.GsonCacheHelper<Result, NetworkResponse> helper) {
            super(helper);
            this.helper = helper;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return helper.getCache().getCachePolicy();
        }

    }

    /**
     * The same pattern for a CacheProviders.KeyedCacheHelper. Subclasses read helper.key in
     * toString and call helper.getCache() to clear entries or to check them.
     */
    public abstract static class AbstractProviderHelperDataHandler<Result extends ApiResponse, NetworkResponse extends ApiResponse>
            extends BaseCacheDataHandler<Result, NetworkResponse, CacheProviders.KeyedCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.KeyedCacheHelper<Result, NetworkResponse> helper;

        AbstractProviderHelperDataHandler(CacheProviders.KeyedCacheHelper<Result, NetworkResponse> helper) {
            super(helper);
            this.helper = helper;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return helper.getCache().getCachePolicy();
        }

    }

    /**
     * Holds the load and save logic shared by every helper-backed handler. HELPER fixes which
     * CacheProviders helper type a subclass uses, while Result and NetworkResponse may differ,
     * because save converts one into the other.
     */
    public abstract static class BaseCacheDataHandler<Result, NetworkResponse, HELPER extends CacheProviders.CacheHelper<Result, NetworkResponse>>
            extends CacheStrategies.DataHandler<Result, NetworkResponse> {
        /**
         * The only reference this class uses for load and save. Subclasses keep their own typed
         * copy of the same object.
         */
        private final HELPER helper;

        BaseCacheDataHandler(HELPER helper) {
            this.helper = helper;
        }

        /**
         * Final so that every helper-backed handler reports a miss in the same way.
         */
        @Override
        public final ListenableFuture<Result> getFromCache() {
            // Three outcomes are possible. A non-null value gives a successful future. Anything
            // thrown by load, including an Error, gives a failed future carrying that throwable. A
            // null value falls through to a CacheMissingException.
            try {
                final Result value = helper.load();
                if (value != null) {
                    Log.debug("DataHandlers", "[" + getClass().getName() + "]getFromCache:" + value);
                    return Futures.immediateFuture(value);
                }
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public Result updateCache(NetworkResponse networkResponse) {
            Log.debug("DataHandlers", "[" + getClass().getName() + "]updateCache:" + networkResponse);
            return helper.save(networkResponse);
        }
    }

    /**
     * Keeps one JSONObject in an AppPreferences instance. Subclasses only supply the three
     * conversions below, while expiry, reading and writing are fixed here as final methods.
     */
    abstract static class AbstractJsonDataHandler<Result, NetworkResponse> extends CacheStrategies.DataHandler<Result, NetworkResponse> {

        private final AppPreferences preferences;

        AbstractJsonDataHandler(AppPreferences preferences) {
            // Fails at construction when no preferences object is given, instead of at the first
            // cache read.
            this.preferences = Checks.checkNotNull(preferences);
        }

        /**
         * Expiry is taken entirely from the preferences object's own isExpired flag; subclasses
         * cannot override it.
         */
        @Override
        public final CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(preferences.isExpired())
                    .build();
        }

        @Override
        public final ListenableFuture<Result> getFromCache() {
            try {
                // When no JSON is stored, the failed future carries a NullPointerException rather
                // than CacheMissingException. Conversion errors thrown by fromCache are also
                // returned inside a failed future instead of propagating.
                if (preferences.getJson() != null) {
                    return Futures.immediateFuture(fromCache(preferences.getJson().toString()));
                }
                return Futures.immediateFailedFuture(new NullPointerException());
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        /**
         * Converts and persists before building the result. If toJson throws, nothing is saved and
         * the exception reaches the caller. If save succeeds, the returned object comes from
         * toResult on the network response, not from re-reading the stored JSON.
         */
        @Override
        public final Result updateCache(NetworkResponse networkResponse) {
            JSONObject jsonObject = toJson(networkResponse);
            preferences.setJson(jsonObject);
            preferences.save();
            return toResult(networkResponse);
        }

        /**
         * Must return the JSON form that fromCache can later parse back, since getFromCache hands
         * the stored object's string to fromCache.
         */
        protected abstract JSONObject toJson(NetworkResponse networkResponse);

        /**
         * Maps the network response to the value the caller receives; the JSON subclasses below
         * all return the response itself.
         */
        protected abstract Result toResult(NetworkResponse networkResponse);

        /**
         * Parses the string form of the stored JSONObject. A throw here turns into a failed future
         * in getFromCache.
         */
        protected abstract Result fromCache(String s);
    }

    /**
     * Keeps the launcher feed response as preference JSON. The result is the response itself, and
     * reading from the cache goes through the JSON-string constructor.
     */
    static final class FeedDataHandler extends AbstractJsonDataHandler<GetLauncherFeedResponse, GetLauncherFeedResponse> {

        FeedDataHandler(AppPreferences preferences) {
            super(preferences);
        }

        /**
         * Checked exceptions from the constructor are rethrown unchecked through
         * ExceptionUtils.propagate, so getFromCache can catch them and return them as a failed
         * future.
         */
        protected GetLauncherFeedResponse parse(String json) {
            try {
                return new GetLauncherFeedResponse(json);
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(e);
            }
        }

        @Override
        protected JSONObject toJson(GetLauncherFeedResponse feedResponse) {
            return feedResponse.toJSONObject();
        }

        @Override
        protected GetLauncherFeedResponse toResult(GetLauncherFeedResponse feedResponse) {
            return feedResponse;
        }

        @Override
        protected GetLauncherFeedResponse fromCache(String s) {
            return parse(s);
        }
    }

    /**
     * The same preference-JSON round trip as FeedDataHandler, for the settings-with-country
     * response.
     */
    static final class UserDataHandler extends AbstractJsonDataHandler<SettingsWithCountryResponse, SettingsWithCountryResponse> {
        UserDataHandler(AppPreferences preferences) {
            super(preferences);
        }

        /**
         * Rebuilds the response from the stored string. A parse failure is rethrown unchecked and
         * ends up inside the failed future of getFromCache.
         */
        protected SettingsWithCountryResponse parse(String json) {
            try {
                return new SettingsWithCountryResponse(json);
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(e);
            }
        }

        @Override
        protected JSONObject toJson(SettingsWithCountryResponse userResponse) {
            return userResponse.toJSONObject();
        }

        @Override
        protected SettingsWithCountryResponse toResult(SettingsWithCountryResponse userResponse) {
            return userResponse;
        }

        @Override
        protected SettingsWithCountryResponse fromCache(String s) {
            return parse(s);
        }
    }

    /**
     * The same preference-JSON round trip, for the button post ids response.
     */
    static final class ConfigDataHandler extends AbstractJsonDataHandler<ButtonPostIdsResponse, ButtonPostIdsResponse> {
        ConfigDataHandler(AppPreferences preferences) {
            super(preferences);
        }

        /**
         * Parses through the response's JSON-string constructor, rethrowing failures unchecked.
         */
        protected ButtonPostIdsResponse parse(String json) {
            try {
                return new ButtonPostIdsResponse(json);
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(e);
            }
        }

        @Override
        protected JSONObject toJson(ButtonPostIdsResponse buttonPostIdsResponse) {
            return buttonPostIdsResponse.toJSONObject();
        }

        @Override
        protected ButtonPostIdsResponse toResult(ButtonPostIdsResponse buttonPostIdsResponse) {
            return buttonPostIdsResponse;
        }

        @Override
        protected ButtonPostIdsResponse fromCache(String s) {
            return parse(s);
        }
    }

    /**
     * Keeps the makeup collection response as preference JSON. Unlike the handlers above, reading
     * back uses the shared Gson instance rather than a JSON-string constructor.
     */
    static final class ProfileDataHandler extends AbstractJsonDataHandler<MakeupCollectionResponse, MakeupCollectionResponse> {
        ProfileDataHandler(AppPreferences preferences) {
            super(preferences);
        }

        /**
         * Writing goes through toJSONObject while reading goes through Gson, so the two forms must
         * agree on field names for a round trip to succeed.
         */
        protected MakeupCollectionResponse parse(String json) {
            try {
                return GsonBaseResponse.GSON.fromJson(json, MakeupCollectionResponse.class);
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(e);
            }
        }

        @Override
        protected JSONObject toJson(MakeupCollectionResponse earn) {
            return earn.toJSONObject();
        }

        @Override
        protected MakeupCollectionResponse toResult(MakeupCollectionResponse earn) {
            return earn;
        }

        @Override
        protected MakeupCollectionResponse fromCache(String s) {
            return parse(s);
        }
    }

    /**
     * Keeps one JSON document in a ModifiedDateCacheUtils slot together with the stamp it was
     * saved at. cacheKey is the stamp the caller currently expects, and the kept copy is valid
     * only while the stored stamp has caught up with it.
     */
    static class ModifiedDateDataHandler<Response> extends CacheStrategies.DataHandler<Response, Response> {
        /**
         * Compared against the slot's stored last-modified value and written into the slot after a
         * successful save.
         */
        private final long cacheKey;
        private final ModifiedDateCacheUtils dateUtils;
        private final DataHandlers.JsonConverter<Response> converter;

        ModifiedDateDataHandler(long cacheKey, ModifiedDateCacheUtils dateUtils, DataHandlers.JsonConverter<Response> converter) {
            this.cacheKey = cacheKey;
            this.dateUtils = Checks.checkNotNull(dateUtils);
            this.converter = Checks.checkNotNull(converter);
        }


        /**
         * Expired only when cacheKey is strictly newer. Example: stored stamp 100 with cacheKey
         * 120 is expired, while cacheKey 100 or 90 reuses the copy.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(cacheKey > dateUtils.getLastModified())
                    .build();
        }

        @Override
        public ListenableFuture<Response> getFromCache() {
            try {
                // An absent JSON fails checkNotNull, and a parse failure throws from the
                // converter. Both are returned as a failed future rather than thrown.
                return Futures.immediateFuture(converter.fromJson(Checks.checkNotNull(dateUtils.getCachedJson())));
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        @Override
        public Response updateCache(Response response) {
            // A null response throws here, outside the try, so it reaches the caller instead of
            // being ignored.
            Checks.checkNotNull(response);
            // Any failure in conversion or storage is swallowed. The response is still returned,
            // but the stamp is not advanced, so the next getCachePolicy still reports expiry. The
            // JSON is written before the stamp, so the stamp never moves ahead of a write that
            // failed.
            try {
                JSONObject jsonObject = converter.toJson(response);
                dateUtils.setCachedJson(jsonObject);
                dateUtils.setLastModified(cacheKey);
            } catch (Throwable ignore) {
            }
            return response;
        }
    }

    /**
     * Two-way conversion between a response and the JSON kept by ModifiedDateDataHandler; private,
     * so only handlers declared here supply it.
     */
    private interface JsonConverter<Response> {
        JSONObject toJson(Response response);

        Response fromJson(JSONObject jsonObject);
    }

    /**
     * Keeps the customer status response in the CUSTOMER_STATUS slot. Its converter rejects a
     * response without customers, and updateCache swallows that rejection, so an empty response is
     * returned to the caller but neither stored nor stamped.
     */
    static final class CustomerStatusDataHandler extends DataHandlers.ModifiedDateDataHandler<CustomerResponseParser> {
        CustomerStatusDataHandler(long cacheKey) {
            super(cacheKey, ModifiedDateCacheUtils.CUSTOMER_STATUS, new DataHandlers.JsonConverter<CustomerResponseParser>() {
                @Override
                public JSONObject toJson(CustomerResponseParser response) {
                    // Throwing here is how an empty customer list is kept out of the cache; the
                    // exception never leaves updateCache.
                    if (CollectionUtils.isEmpty(response.getCustomers())) {
                        throw new IllegalArgumentException("No customer");
                    }
                    return Checks.checkNotNull(response.toJSONObject());
                }

                // Rebuilds the parser from the stored JSON's string form, rethrowing parse
                // failures unchecked.
                @Override
                public CustomerResponseParser fromJson(JSONObject jsonObject) {
                    try {
                        return new CustomerResponseParser(jsonObject.toString());
                    } catch (Throwable e) {
                        throw ExceptionUtils.propagate(e);
                    }
                }
            });
        }
    }

    /**
     * Keeps one page of beauty-tip films for one category as SQLite rows indexed by position. The
     * page covers positions startIndex through startIndex + count - 1. Freshness compares the
     * version stored in preferences with the version the given status response reports for this
     * category.
     */
    static final class FilmListDataHandler extends CacheStrategies.DataHandler<Collection<BeautyTipFilm>, BeautyFilmListResponse> {
        private final long categoryKey;
        private final int startIndex;
        private final int count;
        /**
         * The status response supplying the latest film version per category; it is read again on
         * every staleness check.
         */
        private final CategoryResponse categoryResponse;

        FilmListDataHandler(CategoryResponse categoryResponse, long categoryKey, int startIndex, int count) {
            this.categoryKey = categoryKey;
            this.startIndex = startIndex;
            this.count = count;
            this.categoryResponse = Checks.checkNotNull(categoryResponse);
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(isStale())
                    .build();
        }

        /**
         * Looks up every position of the page and skips positions with no row instead of stopping,
         * so a gap in the middle still lets later films through.
         */
        @Override
        public ListenableFuture<Collection<BeautyTipFilm>> getFromCache() {
            final SQLiteDatabase sd = YmkDatabaseHelper.getReadableDatabase2();
            Collection<BeautyTipFilm> filmList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                final BeautyTipFilm film = BeautyFilmMetadataDAO.query(sd, startIndex + i, categoryKey);
                if (film != null) {
                    filmList.add(film);
                }
            }

            // Handle last film
            long endIndex = PreferenceHelper.getFilmTotalCount(categoryKey, 0L);
            // A full page is a hit, and so is a short final page that ends exactly at the stored
            // total. Example: startIndex 21, count 10, total 25, and rows at 21 through 25 give 5
            // films; 21 + 5 equals 25 + 1, so the hit is returned. While the total is unknown (0),
            // only a full page counts.
            if (filmList.size() == count || (endIndex > 0 && startIndex + filmList.size() == endIndex + 1)) {
                return Futures.immediateFuture(filmList);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public Collection<BeautyTipFilm> updateCache(BeautyFilmListResponse response) {
            // A stale category loses all its rows before the new page is written, so rows from an
            // older version at other positions are not mixed with the new ones. The check runs
            // before the version is updated further down.
            final SQLiteDatabase sd = YmkDatabaseHelper.getWritableDatabase2();
            if (isStale()) {
                BeautyFilmMetadataDAO.deleteAll(sd, categoryKey);
            }
            int index = startIndex;
            Collection<BeautyTipFilm> films = response.getFilms();
            // This check comes after the deletion, so an empty response for a stale category
            // throws while leaving that category with no rows.
            if (CollectionUtils.isEmpty(films)) {
                throw new NullPointerException("film list is empty");
            }
            // Rows are written at consecutive positions starting at startIndex, in the order the
            // response lists them.
            for (BeautyTipFilm film : films) {
                BeautyFilmMetadataDAO.save(sd, index++, categoryKey, film);
            }
            // Update version
            PreferenceHelper.setFilmVersion(String.valueOf(categoryKey), latestVersion());
            // The total is stored so getFromCache can recognise a short final page.
            PreferenceHelper.setFilmTotalCount(categoryKey, response.getTotalCount());

            return films;
        }

        /**
         * The stored version defaults to 0, so a category never saved is stale whenever the status
         * reports a positive version. When no summary matches the category, the latest version is
         * 0 and the category is never stale.
         */
        private boolean isStale() {
            return PreferenceHelper.getFilmVersion(String.valueOf(categoryKey), 0L) < latestVersion();
        }

        /**
         * Returns the version of the first summary whose category id matches, or 0 when the
         * summaries are null, empty or have no match; size serves only as that null-or-empty
         * guard.
         */
        private long latestVersion() {
            Collection<BeautyTipFilmSummary> filmSummaries = categoryResponse.getFilmSummaries();
            int size = CollectionUtils.isEmpty(filmSummaries) ? 0 : filmSummaries.size();
            if (size > 0) {
                for (BeautyTipFilmSummary summary : filmSummaries) {
                    if (summary.getCategoryId() == categoryKey) {
                        return summary.getVersion();
                    }
                }
            }
            return 0L;
        }
    }

    /**
     * Keeps the beauty-tip category list as SQLite rows. Freshness compares a stamp stored in
     * preferences with the category last-modified value of the status response given at
     * construction.
     */
    static final class BeautyCategoryListDataHandler extends CacheStrategies.DataHandler<CategoryListResponse, CategoryListResponse> {

        private final CategoryResponse response;

        /**
         * Static, so every instance reads and writes the same preference entry, stored as a
         * string.
         */
        private static final PreferenceEntry cacheKey = new PreferenceEntry.Builder(new PreferenceStore("ListBeautyCategory"), "LAST_MODIFIED")
                .asString()
                .build();

        BeautyCategoryListDataHandler(CategoryResponse response) {
            this.response = Checks.checkNotNull(response);
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(isStale(response))
                    .build();
        }

        @Override
        public ListenableFuture<CategoryListResponse> getFromCache() {
            // An empty table counts as a miss. Otherwise the response is rebuilt with its total
            // count set to the number of rows found.
            final Collection<BeautyTipCategory> categories = CategoryMetadataDAO.queryAll(YmkDatabaseHelper.getReadableDatabase2());

            if (!CollectionUtils.isEmpty(categories)) {
                CategoryListResponse response = new CategoryListResponse();
                response.setCategories(categories);
                response.setTotalCount(categories.size());

                return Futures.immediateFuture(response);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public CategoryListResponse updateCache(CategoryListResponse response) {
            // Old rows are deleted only when the new list has entries, so an empty response leaves
            // the previous categories in place. A null list would throw at isEmpty.
            Collection<BeautyTipCategory> newCategories = response.getCategories();
            if (!newCategories.isEmpty()) {
                CategoryMetadataDAO.deleteAll(YmkDatabaseHelper.getWritableDatabase2());
            }
            // Positions start at 1 and follow the order of the response.
            int position = 1;
            for (BeautyTipCategory category : newCategories) {
                CategoryMetadataDAO.save(YmkDatabaseHelper.getWritableDatabase2(), position++, category);
            }

            // The stamp comes from the status response held by the handler; the parameter of the
            // same name shadows the field, hence the explicit this. Recording it marks the rows
            // just written as current for that status.
            cacheKey.set(String.valueOf(this.response.getCategoryLastModified()));

            return response;
        }

        /**
         * Stale when no stamp was ever stored, or when the stored one is older. Example: stored
         * "500" against a status value of 600 is stale, and against 500 it is fresh.
         */
        private static boolean isStale(CategoryResponse response) {
            return cacheKey.isEmpty() || NumberUtils.parseLong(cacheKey.get()) < response.getCategoryLastModified();
        }
    }

    /**
     * Keeps the status response in the shared statusHelper and updates the new-item badges from
     * it. TreeDataHandler and NoticeDataHandler read this same cached status through loadCached,
     * so saving here can change their expiry.
     */
    public static class StatusDataHandler extends AbstractJsonHelperDataHandler<CategoryResponse, CategoryResponse> {
        StatusDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.statusHelper);
        }

        /**
         * Delegates unchanged to the helper's cache policy.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return super.getCachePolicy();
        }

        @Override
        public CategoryResponse updateCache(CategoryResponse response) {
            // The status is saved before any badge work. The returned value is what the helper
            // produced, while the badge values below are read from the incoming response.
            final CategoryResponse categoryResponse = super.updateCache(response);
            // Set badge for beauty tips
            NetworkManager2 nm = NetworkManager2.getInstance();
            long beautyTipVersion = response.getBeautyTipVersion();
            // Maps category id to last-modified time. A repeated category id keeps the later
            // summary's time, and a null summary collection leaves the map empty.
            Map<Long, Long> categoryLastModifiedKeyMap = new HashMap<>();
            Collection<BeautyTipFilmSummary> filmSummaryCollection = response.getFilmSummaries();
            if (filmSummaryCollection != null) {
                for (BeautyTipFilmSummary summary : filmSummaryCollection) {
                    long lastModified = summary.getLastModified();
                    categoryLastModifiedKeyMap.put(summary.getCategoryId(), lastModified);
                }
            }
            // The beauty-tip badge gets both the overall version and the per-category times, so
            // the badge state can work per category.
            nm.getBadgeState().updateBadge(NewBadgeState.BadgeDataType.BeautyTip,
                    beautyTipVersion,
                    BeautyTipCategoryActivity.BADGE_TYPE,
                    categoryLastModifiedKeyMap);
            // Set badge for extra
            long extraVersion = response.getExtraVersion();
            // The extra-content badge uses only its version number.
            nm.getBadgeState().updateBadge(NewBadgeState.BadgeDataType.Extra, extraVersion);
            touchStatus(categoryResponse);

            return categoryResponse;
        }

        // Reads the tree and makeup category timestamps of the saved status
        private void touchStatus(CategoryResponse categoryResponse) {
            MKCategoryV2Status status = (null != categoryResponse) ? categoryResponse.getMakeupCategoryStatus() : null;
            CategoryResponse.TreeInfo treeInfo = (null != categoryResponse) ? categoryResponse.getTreeInfo() : null;
            if (null != treeInfo) {
                long lastModifyForTree = treeInfo.getLastModified();
            }
            if (null != status) {
                long lastModifiedForMakeupCategory = status.getLastModified();
            }
        }

        @Override
        public String toString() {
            return "[GetStatusDataHandler]";
        }
    }

    /**
     * Keeps the makeup tree for one display type through a MakeupTreeHelper built for that type.
     * Expiry also looks at the cached status and at the template version recorded in preferences.
     */
    public static class TreeDataHandler extends AbstractJsonHelperDataHandler<GetTreeResponse, GetTreeResponse> {

        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        TreeDataHandler(MakeupItemTreeManager.DisplayMakeupType displayType) {
            super(new CacheProviders.MakeupTreeHelper(displayType));
            this.displayType = displayType;
        }

        /**
         * Reads the cached status without making a request. When no status is cached, both stamps
         * passed to isUpToDate are Long.MAX_VALUE. Refresh is also forced whenever the code's
         * template version is newer than the recorded float; for example, 3.0 against a recorded
         * 2.0 forces it regardless of the tree.
         */
        private boolean shouldRefresh() {
            CategoryResponse categoryResponse = CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.loadCached();
            MKCategoryV2Status status = null != categoryResponse ? categoryResponse.getMakeupCategoryStatus() : null;
            CategoryResponse.TreeInfo treeInfo = null != categoryResponse ? categoryResponse.getTreeInfo() : null;
            final MakeupItemTreeManager manager = MakeupItemTreeManager.INSTANCE;
            final float cachedTemplateVersion = PreferenceHelper.getFloat("MAKEUP_TREE_VERSION", 0.0f);
            final long lastModifiedForTree = treeInfo != null ? treeInfo.getLastModified() : Long.MAX_VALUE;
            long lastModifiedForMakeupCategory = null != status ? status.getLastModified() : Long.MAX_VALUE;
            return !(manager.isUpToDate(displayType, lastModifiedForMakeupCategory, lastModifiedForTree) &&
                    TemplateUtils.TEMPLATE_VERSION <= cachedTemplateVersion);
        }

        /**
         * Expired if either the tree or template check asks for a refresh, or if the helper's
         * cache has expired on its own.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(shouldRefresh() || helper.getCache().getCachePolicy().expired)
                    .build();
        }

        @Override
        public String toString() {
            return "[GetTreeDataHandler, key:" + displayType.name() + "]";
        }
    }

    /**
     * Keeps notices under a string key. A change in the status response's server timestamp counts
     * as invalidating every kept notice.
     */
    public static class NoticeDataHandler extends AbstractProviderHelperDataHandler<NoticeResponse, NoticeResponse> {

        NoticeDataHandler(String key) {
            super(new CacheProviders.NoticeHelper(key));
        }

        /**
         * Has side effects. When the cached status timestamp is newer than the recorded one, it
         * clears the helper cache (skipped while the recorded value is still 0), records the new
         * timestamp and returns true. Example: recorded 0, status 100 gives no clear, records 100,
         * returns true; the next call returns false; a status of 150 later clears, records 150,
         * returns true.
         */
        private boolean shouldRefresh() {
            CategoryResponse categoryResponse = CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.loadCached();
            final CategoryResponse.ServerTimestamp cachedServerTimestamp = categoryResponse == null ? null : categoryResponse.getServerTimestamp();
            final long cachedLastModified = cachedServerTimestamp == null ? 0L : cachedServerTimestamp.getLastModified();
            final long tempTimestamp = PreferenceHelper.getStatusTimestamp(0L);
            if (tempTimestamp < cachedLastModified) {
                if (tempTimestamp != 0L) {
                    helper.getCache().clear();
                }
                PreferenceHelper.setStatusTimestamp(cachedLastModified);
                return true;
            }
            return false;
        }

        @Override
        public NoticeResponse updateCache(NoticeResponse response) {
            // Called for its side effects only, so any pending clear happens before the new
            // response is saved rather than wiping it afterwards.
            shouldRefresh();
            NoticeResponse result = super.updateCache(response);
            // Records the last-modified time of the saved notices in preferences after the save.
            PreferenceHelper.setNoticeLastModified(result.getLastModified());
            return result;
        }

        /**
         * Because shouldRefresh reports true only once per timestamp change, the following calls
         * fall back to the helper cache's own expiry.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(shouldRefresh() || helper.getCache().getCachePolicy().expired)
                    .build();
        }

        @Override
        public String toString() {
            return "[GetNoticeDataHandler, key:" + helper.key + "]";
        }
    }

    /**
     * Pass-through for raw strings: always expired, always a miss, and updateCache hands back the
     * response unchanged without storing it.
     */
    static final class StringDataHandler extends CacheStrategies.DataHandler<String, String> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(true)
                    .build();
        }

        @Override
        public ListenableFuture<String> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public String updateCache(String response) {
            return response;
        }
    }

    /**
     * Uses the shared SKU set id list helper, so every instance reads and writes the same cache
     * entry.
     */
    static class SkuSetIdListDataHandler extends AbstractCacheHelperDataHandler<SkuSetLastModifiedResponse, SkuSetLastModifiedResponse> {

        SkuSetIdListDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuSetIDListHelper);
        }
    }

    /**
     * The same stamp-guarded JSON slot as CustomerStatusDataHandler, using the LUXURY_STATUS slot
     * and keyed on the response's customer ids.
     */
    static final class LuxuryStatusDataHandler extends DataHandlers.ModifiedDateDataHandler<LauncherSettingsResponse> {
        LuxuryStatusDataHandler(long cacheKey) {
            super(cacheKey, ModifiedDateCacheUtils.LUXURY_STATUS,
                    new DataHandlers.JsonConverter<LauncherSettingsResponse>() {
                        @Override
                        public JSONObject toJson(LauncherSettingsResponse response) {
                            // A response without customer ids is refused here, and updateCache
                            // swallows the refusal, so such a response is returned but not kept.
                            if (CollectionUtils.isEmpty((Collection<?>) response.getCustomerIds())) {
                                throw new IllegalArgumentException("No customer id");
                            }

                            return Checks.checkNotNull(response.toJSONObject());
                        }

                        @Override
                        public LauncherSettingsResponse fromJson(JSONObject jsonObject) {
                            try {
                                return new LauncherSettingsResponse(jsonObject.toString());
                            } catch (Throwable e) {
                                throw ExceptionUtils.propagate(e);
                            }
                        }
                    });

        }
    }

    /**
     * Pass-through: nothing is kept, so every request goes to the network and the response is
     * returned as is.
     */
    static final class BrandActivationDataHandler extends CacheStrategies.DataHandler<BrandActivationResponse, BrandActivationResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(true)
                    .build();
        }

        @Override
        public ListenableFuture<BrandActivationResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public BrandActivationResponse updateCache(BrandActivationResponse response) {
            return response;
        }
    }

    /**
     * Caches the collage entities for a list of template ids through a FilterCacheListHelper built
     * per id list. Expiry and loading are delegated entirely to that helper.
     */
    static final class ProductListDataHandler extends CacheStrategies.DataHandler<List<CollageEntity>, TemplateListResponse> {
        private final CacheProviders.FilterCacheListHelper helper;

        ProductListDataHandler(List<String> templateIds) {
            this.helper = new CacheProviders.FilterCacheListHelper(templateIds);
        }

        @Override
        public CachePolicy getCachePolicy() {
            // The helper builds the whole policy itself rather than exposing a cache object.
            return helper.getCacheInfo();
        }

        @Override
        public ListenableFuture<List<CollageEntity>> getFromCache() {
            // A null list from the helper is the only miss; an empty list is returned as a hit.
            final List<CollageEntity> value = helper.loadEntries();
            if (value != null) {
                return Futures.immediateFuture(value);
            } else {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public List<CollageEntity> updateCache(TemplateListResponse response) {
            // The helper converts the template list response into entities while storing it, and
            // those entities become the result.
            return helper.save(response);
        }
    }

    /**
     * Keeps banners in two places: per-placement JSON in BannerPreferences, and one shared
     * bannerCacheHelper entry that getFromCache reads for every placement.
     */
    static class BannerDataHandler extends CacheStrategies.DataHandler<BannerResponse, BannerResponse> {
        private final CacheProviders.BannerHelper cacheHelper;
        private final String placement;
        private final String locale;

        BannerDataHandler(String placement, String locale) {
            this.cacheHelper = CacheProviders.JSONCacheProviders.INSTANCE.bannerCacheHelper;
            this.placement = placement;
            this.locale = locale;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return cacheHelper.getCache().getCachePolicy();
        }

        @Override
        public ListenableFuture<BannerResponse> getFromCache() {
            // Never reports a miss: if the helper loads null, the future succeeds with a null
            // value.
            return Futures.immediateFuture(cacheHelper.load());
        }

        @Override
        public BannerResponse updateCache(BannerResponse response) {
            // Writes only when BannerUtils decides the response calls for a refresh. It stores the
            // Gson form and the request time together for this placement.
            if (BannerUtils.needsRefresh(placement, locale, response)) {
                final String json = BannerRequests.gson.toJson(response, BannerResponse.class);
                BannerPreferences.saveResult(placement, json);
                BannerPreferences.setLastRequestTime(placement, System.currentTimeMillis());
            }

            // Only the default landing brand placement updates the shared helper entry; other
            // placements return their response without touching it.
            if (BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType().equals(placement)) {
                cacheHelper.save(response);
            }
            return response;
        }
    }

    /**
     * Keeps promotion pages one JSON object per page id in the shared promotionPageCache. The
     * result covers only the ids this handler was built with.
     */
    static class PromotionPageDataHandler extends CacheStrategies.DataHandler<PromotionPagesResponse.PromotionPages, PromotionPagesResponse> {

        private final JSONCacheProvider cache;
        private final Collection<String> pageIds;

        PromotionPageDataHandler(Collection<String> pageIds) {
            this.cache = CacheProviders.JSONCacheProviders.INSTANCE.promotionPageCache;
            this.pageIds = Checks.checkNotNull(pageIds);
        }

        @Override
        public CachePolicy getCachePolicy() {
            // No expiry flag is set, so the policy is whatever the builder produces by default.
            return new CachePolicy.Builder().build();
        }

        @Override
        public ListenableFuture<PromotionPagesResponse.PromotionPages> getFromCache() {
            // All-or-nothing: any exception while reading or wrapping one id fails the whole
            // lookup instead of returning the pages that did load.
            try {
                Map<String, PromotionPagesResponse.PromotionPage> map = new HashMap<>();
                for (String id : pageIds) {
                    JSONObject object = cache.get(id);
                    map.put(id, new PromotionPagesResponse.PromotionPage(object));
                }
                return Futures.immediateFuture(PromotionPagesResponse.PromotionPages.of(map));
            } catch (Throwable e) {
                return Futures.<PromotionPagesResponse.PromotionPages>immediateFailedFuture(e);
            }
        }

        @Override
        public PromotionPagesResponse.PromotionPages updateCache(PromotionPagesResponse response) {
            // Stores only requested ids that appear in the response. The returned pages, however,
            // are built from the whole response.
            for (String id : pageIds) {
                PromotionPagesResponse.PromotionPage page = response.getPage(id);
                if (page != null) {
                    cache.put(id, page.json);
                }
            }
            return PromotionPagesResponse.PromotionPages.of(response);
        }
    }

    /**
     * Keeps contest items in SQLite for the signed-in account. Rows belonging to another account
     * are dropped when the policy is checked.
     */
    static final class AccountMakeupDataHandler extends CacheStrategies.DataHandler<ContestListResponse, ContestListResponse> {
        private final List<String> ids;

        AccountMakeupDataHandler(List<String> ids) {
            this.ids = Checks.checkNotNull(ids);
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(isAccountChanged())
                    .build();
        }

        @Override
        public ListenableFuture<ContestListResponse> getFromCache() {
            // A hit needs as many rows as requested ids; the comparison is by count only.
            final List<ContestListResponse.ContestItem> items = AccountMakeupDAO.queryByIds(YmkDatabaseHelper.getReadableDatabase2(), ids);
            if (items.size() == ids.size()) {
                return Futures.immediateFuture(new ContestListResponse(items));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public ContestListResponse updateCache(ContestListResponse response) {
            // The account id is read before the rows are saved and recorded only after them, so
            // the recorded user marks rows that were actually written.
            final String userId = AccountManager.getAccountId();
            for (ContestListResponse.ContestItem item : response.getItems()) {
                AccountMakeupDAO.save(YmkDatabaseHelper.getWritableDatabase2(), item);
            }
            PreferenceHelper.setLastUserId(userId);
            return response;
        }

        /**
         * Checking the policy has a side effect: when the current account differs from the last
         * recorded one, every stored item is deleted and the policy reports expiry.
         */
        private static boolean isAccountChanged() {
            if (!AccountManager.getAccountId().equals(PreferenceHelper.getLastUserId())) {
                AccountMakeupDAO.deleteAll(YmkDatabaseHelper.getWritableDatabase2());
                return true;
            }
            return false;
        }
    }


    /**
     * Keeps license status keyed by contest id, using a helper built for that id.
     */
    static final class LicenseStatusUnusedDataHandler extends AbstractProviderHelperDataHandler<LicenseStatusResponse, LicenseStatusResponse> {
        private final String contestId;

        LicenseStatusUnusedDataHandler(String contestId) {
            super(new CacheProviders.LicenseStatusCacheHelper(contestId));
            this.contestId = contestId;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder().expired(needsRefresh()).build();
        }

        /**
         * Refresh is needed when the contest has no entry or when the cache as a whole has
         * expired.
         */
        public boolean needsRefresh() {
            return helper.getCache().get(contestId) == null ||
                    helper.getCache().getCachePolicy().expired;
        }
    }

    /**
     * Pass-through for upload responses: always expired, never cached.
     */
    static final class LookListCacheDataHandler extends CacheStrategies.DataHandler<UploadResponse, UploadResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(true)
                    .build();
        }

        @Override
        public ListenableFuture<UploadResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public UploadResponse updateCache(UploadResponse response) {
            return response;
        }
    }

    /**
     * Pass-through for recommendations: always expired, never cached.
     */
    static final class RecommendationsDataHandler extends CacheStrategies.DataHandler<RecommendationsResponse, RecommendationsResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(true)
                    .build();
        }

        @Override
        public ListenableFuture<RecommendationsResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public RecommendationsResponse updateCache(RecommendationsResponse response) {
            return response;
        }
    }



    /**
     * Pass-through for store responses: always expired, never cached.
     */
    static final class ResponseCacheDataHandler extends CacheStrategies.DataHandler<StoreResponse, StoreResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(true)
                    .build();
        }

        @Override
        public ListenableFuture<StoreResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public StoreResponse updateCache(StoreResponse response) {
            return response;
        }
    }

    /**
     * Pass-through for category lists: always expired, never cached. Compare
     * BeautyCategoryListDataHandler, which keeps the same response type in SQLite.
     */
    static final class ContentDataHandler extends CacheStrategies.DataHandler<CategoryListResponse, CategoryListResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(true)
                    .build();
        }

        @Override
        public ListenableFuture<CategoryListResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public CategoryListResponse updateCache(CategoryListResponse response) {
            return response;
        }
    }

    /**
     * Another pass-through for upload responses, with the same behaviour as
     * LookListCacheDataHandler.
     */
    static final class LookListDataHandler extends CacheStrategies.DataHandler<UploadResponse, UploadResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(true)
                    .build();
        }

        @Override
        public ListenableFuture<UploadResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public UploadResponse updateCache(UploadResponse response) {
            return response;
        }
    }

    /**
     * Pass-through for server timestamps: always expired, and each response is returned without
     * being stored.
     */
    static final class ServerTimestampDataHandler extends CacheStrategies.DataHandler<ServerTimestampResponse, ServerTimestampResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(true)
                    .build();
        }

        @Override
        public ListenableFuture<ServerTimestampResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public ServerTimestampResponse updateCache(ServerTimestampResponse response) {
            return response;
        }
    }

    /**
     * Pass-through for recommended products: always expired, never cached.
     */
    static final class ResponsePassThroughDataHandler extends CacheStrategies.DataHandler<RecommendProductsResponse, RecommendProductsResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(true)
                    .build();
        }

        @Override
        public ListenableFuture<RecommendProductsResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public RecommendProductsResponse updateCache(RecommendProductsResponse response) {
            return response;
        }
    }

    /**
     * Generic handler that always reports expiry and returns the response unchanged from
     * updateCache.
     */
    static class NullFutureDataHandler<T> extends CacheStrategies.DataHandler<T, T> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(true)
                    .build();
        }

        @Override
        public ListenableFuture<T> getFromCache() {
            return null;
        }

        @Override
        public T updateCache(T response) {
            return response;
        }
    }

    /**
     * Public generic pass-through. Its miss is a plain RuntimeException with the message "cache
     * miss", not CacheMissingException.
     */
    public static final class CacheMissPassThroughDataHandler<T> extends CacheStrategies.DataHandler<T, T> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(true)
                    .build();
        }

        @Override
        public ListenableFuture<T> getFromCache() {
            return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
        }

        @Override
        public T updateCache(T response) {
            return response;
        }
    }

    /**
     * Uses the shared PerfectColor products helper, so every instance shares one cache entry.
     */
    static class PerfectColorProductsDataHandler extends AbstractCacheHelperDataHandler<PerfectColorProductsResponse, PerfectColorProductsResponse> {
        PerfectColorProductsDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.productsForPerfectColorCacheHelper);
        }
    }

    /**
     * Creates a fresh provider for each brand and scene pair, so each pair has its own cache
     * entry.
     */
    static final class SkuDataHandler extends AbstractCacheHelperDataHandler<BrandStoreSettingResponse, BrandStoreSettingResponse> {
        SkuDataHandler(String brandId, String sceneId) {
            super(SkuCacheProviders.BrandStoreSettingProvider.createProvider(brandId, sceneId));
        }
    }

    /**
     * Keeps each skincare product as a Gson string keyed by product id. A set of references is
     * served from the cache only when every referenced product is present with the last-modified
     * time the reference expects.
     */
    static final class SkincareProductDataHandler extends CacheStrategies.DataHandler<ProductsResponse, ProductsResponse> {
        private final StringCacheProvider cache;
        private final Collection<BrandCatalogResponse.ProductRef> productRefs;

        SkincareProductDataHandler(Collection<BrandCatalogResponse.ProductRef> productRefs) {
            this.cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareProductCache;
            this.productRefs = productRefs;
        }

        /**
         * Expiry comes from the shared product string cache as a whole, not from individual
         * entries.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return this.cache.getCachePolicy();
        }

        @Override
        public ListenableFuture<ProductsResponse> getFromCache() {
            List<ProductsResponse.ProductEntry> holders = new ArrayList<>();
            for (BrandCatalogResponse.ProductRef ref : productRefs) {
                // An id with no cached string is handed straight to the Gson parser. A null result
                // ends the scan like an outdated entry.
                ProductsResponse.ProductEntry entry = GsonBaseResponse.GSON.fromJson(this.cache.get(ref.getProductId()),
                        ProductsResponse.ProductEntry.class);
                // Stops at the first absent or outdated entry. Example: references A (time 5) and
                // B (time 7) with cached times 5 and 6 stop at B, so 1 of 2 is found and the
                // result is a miss.
                if (entry == null || entry.getLastModified() != ref.getLastModified()) {
                    break;
                }
                holders.add(entry);
            }
            // An empty reference list matches 0 of 0 and returns an empty response as a hit.
            if (holders.size() == this.productRefs.size()) {
                return Futures.immediateFuture(new ProductsResponse(holders));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public ProductsResponse updateCache(ProductsResponse response) {
            // Saves each entry on its own, so one entry failing to save does not stop the rest.
            // The full response is returned either way.
            for (ProductsResponse.ProductEntry entry : response.getProductIds()) {
                saveOne(entry);
            }
            return response;
        }

        /**
         * Failures to serialise or store a single entry are swallowed; that product simply stays
         * absent or outdated and causes a miss later.
         */
        private void saveOne(ProductsResponse.ProductEntry entry) {
            try {
                this.cache.put(entry.getProductId(), GsonBaseResponse.GSON.toJson(entry, ProductsResponse.ProductEntry.class));
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * The brand counterpart of SkincareProductDataHandler: each brand is kept as a Gson string
     * keyed by brand id and validated against the catalog's last-modified time.
     */
    static final class SkincareBrandDataHandler extends CacheStrategies.DataHandler<BrandsResponse, BrandsResponse> {
        private final StringCacheProvider cache;
        private final Collection<BrandCatalogResponse.BrandCatalog> brandCatalogs;

        SkincareBrandDataHandler(Collection<BrandCatalogResponse.BrandCatalog> brandCatalogs) {
            this.cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareBrandCache;
            this.brandCatalogs = brandCatalogs;
        }


        @Override
        public CachePolicy getCachePolicy() {
            // Expiry comes from the shared brand string cache.
            return this.cache.getCachePolicy();
        }

        @Override
        public ListenableFuture<BrandsResponse> getFromCache() {
            List<BrandsResponse.BrandEntry> holders = new ArrayList<>();
            for (BrandCatalogResponse.BrandCatalog catalog : this.brandCatalogs) {
                // An absent string or a mismatched time ends the scan, so every catalog entry must
                // match for a hit.
                BrandsResponse.BrandEntry entry = GsonBaseResponse.GSON.fromJson(this.cache.get(catalog.getBrandId()),
                        BrandsResponse.BrandEntry.class);
                if (entry == null || entry.getLastModified() != catalog.getLastModified()) {
                    break;
                }
                holders.add(entry);
            }
            // Partial matches are misses; an empty catalog list gives an empty hit.
            if (holders.size() == this.brandCatalogs.size()) {
                return Futures.immediateFuture(new BrandsResponse(holders));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public BrandsResponse updateCache(BrandsResponse response) {
            // Saves brands one by one, ignoring single failures, and returns the response
            // unchanged.
            for (BrandsResponse.BrandEntry entry : response.getBrandIds()) {
                saveOne(entry);
            }
            return response;
        }

        /**
         * Any exception while storing one brand is swallowed, which leaves that brand to be
         * fetched again.
         */
        private void saveOne(BrandsResponse.BrandEntry entry) {
            try {
                this.cache.put(entry.getBrandId(), GsonBaseResponse.GSON.toJson(entry, BrandsResponse.BrandEntry.class));
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Uses the shared skincare status helper.
     */
    static class SkincareStatusDataHandler extends AbstractCacheHelperDataHandler<SkinCareListResponse, SkinCareListResponse> {
        SkincareStatusDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareStatusCacheHelper);
        }
    }

    /**
     * Uses the shared skincare data list helper, which holds the brand catalog the two handlers
     * above are checked against.
     */
    static class SkincareDataListDataHandler extends AbstractCacheHelperDataHandler<BrandCatalogResponse, BrandCatalogResponse> {
        SkincareDataListDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareDataListCacheHelper);
        }
    }

    /**
     * Uses the shared SKU brand order helper; the versioned subclass below adds a stamp check on
     * top of it.
     */
    static class SkuBrandOrderDataHandler extends AbstractCacheHelperDataHandler<VendorListResponse, VendorListResponse> {
        SkuBrandOrderDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuBrandOrderCacheHelper);
        }
    }

    /**
     * The brand order of SkuBrandOrderDataHandler, fetched again as well once the status reports a
     * newer version than the one the kept order was fetched at.
     */
    static final class SkuBrandOrderVersionDataHandler extends SkuBrandOrderDataHandler {
        /**
         * The order version the caller expects. It is compared with, and after a save written to,
         * the SKU_BRAND_ORDER stamp.
         */
        private final long version;

        SkuBrandOrderVersionDataHandler(long version) {
            this.version = version;
        }

        /**
         * Example: stored stamp 10 with version 12 is expired even when the helper cache is still
         * fresh; version 10 defers to the helper alone.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(super.getCachePolicy().expired || version > ModifiedDateCacheUtils.SKU_BRAND_ORDER.getLastModified())
                    .build();
        }

        @Override
        public VendorListResponse updateCache(VendorListResponse networkResponse) {
            // The stamp is advanced only after the save returns, so a failed save leaves the old
            // stamp and the next check still reports expiry.
            VendorListResponse result = super.updateCache(networkResponse);
            ModifiedDateCacheUtils.SKU_BRAND_ORDER.setLastModified(version);
            return result;
        }
    }

    /** The customers of a customer query, kept per query. */
    static final class ProductInfoDataHandler extends AbstractProviderHelperDataHandler<CustomerResponseParser, CustomerResponseParser> {
        /**
         * Each query key gets its own helper, so results for different keys do not overwrite one
         * another.
         */
        ProductInfoDataHandler(String key) {
            super(new CacheProviders.CustomerInfoHelper(key));
        }
    }

    static final class BuiltInColorDataHandler extends AbstractJsonHelperDataHandler<BuiltInColorResponse, BuiltInColorResponse> {
        /**
         * Builds a new helper per handler instance rather than using a shared instance from
         * JSONCacheProviders.
         */
        BuiltInColorDataHandler() {
            super(new CacheProviders.BuiltInColorHelper());
        }
    }

    /**
     * Keeps the list of subscription ids in the key-value store. Whether a request is due is
     * decided by a request time kept in IAPPreferences.
     */
    static class SubscriptionIdsDataHandler extends CacheStrategies.DataHandler<ArrayList<String>, GetSubscriptionIdsResponse> {

        SubscriptionIdsDataHandler() {}

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(IAPPreferences.isSubscriptionIdRequestDue())
                    .build();
        }

        /**
         * Never reports a miss. An absent, unparsable or result-less stored value all become an
         * empty list, so callers always get a list.
         */
        @Override
        public ListenableFuture<ArrayList<String>> getFromCache() {
            ArrayList<String> ids;
            try {
                ids = Model.parse(GetSubscriptionIdsResponse.class, KeyValueStore.getInstance().get("KEY_YMK_SUBSCRIPTION_ID")).result;
            } catch (Exception e) {
                ids = null;
            }
            if (ids == null) {
                ids = new ArrayList<>();
            }
            return Futures.immediateFuture(ids);
        }

        @Override
        public ArrayList<String> updateCache(GetSubscriptionIdsResponse response) {
            // The request time is recorded before storing, so even a response with no ids resets
            // the due check.
            IAPPreferences.setSubscriptionIdRequestTime(System.currentTimeMillis());
            KeyValueStore.getInstance().put("KEY_YMK_SUBSCRIPTION_ID", response.toString());
            // A null result becomes an empty list, keeping the same contract as getFromCache.
            return response.result == null ? new ArrayList<>() : response.result;
        }
    }

    /**
     * Uses the shared racing mode helper.
     */
    static class RacingModeDataHandler extends AbstractCacheHelperDataHandler<RacingModeResponse, RacingModeResponse> {
        RacingModeDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.racingModeHelper);
        }
    }

    /**
     * Keeps makeup collections in a preference-backed helper keyed by the given cache key.
     */
    static class ProductDataHandler extends AbstractProviderDataHandler<MakeupCollectionResponse, MakeupCollectionResponse> {
        ProductDataHandler(String cacheKey) {
            super(new CacheProviders.MakeupCollectionHelper(cacheKey));
        }
    }

    /**
     * Uses the shared top-N makeup collection helper.
     */
    static class TopNMakeupCollectionDataHandler extends AbstractCacheHelperDataHandler<TopNMakeupCollectionResponse, TopNMakeupCollectionResponse> {
        TopNMakeupCollectionDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.topNMakeupCollectionHelper);
        }
    }

    /**
     * Base for handlers backed by a CacheProviders.PreferenceCacheHelper; the subclasses' typed
     * reference is named provider.
     */
    public abstract static class AbstractProviderDataHandler<Result, NetworkResponse>
            extends BaseCacheDataHandler<Result, NetworkResponse, CacheProviders.PreferenceCacheHelper<Result, NetworkResponse>> {

        protected final CacheProviders.PreferenceCacheHelper<Result, NetworkResponse> provider;

        AbstractProviderDataHandler(CacheProviders.PreferenceCacheHelper<Result, NetworkResponse> helper) {
            super(helper);
            this.provider = helper;
        }

        /**
         * Expiry follows the preference helper's cache policy.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return provider.getCache().getCachePolicy();
        }
    }

    /**
     * Keeps makeup item metadata in SQLite and serves it for an ordered list of tree items.
     * Validity rests on the recorded locale and on every item being present, never on an expiry
     * flag.
     */
    public static class MakeupTreeItemsDataHandler extends CacheStrategies.DataHandler<List<MakeupItemMetadata>, MakeupItemListResponse> {
        private final List<MakeupItemTreeManager.TreeItem> treeItems;
        /**
         * Copied eagerly at construction, so a null tree item throws right away. Used only in
         * toString.
         */
        private final List<Long> ids;
        /**
         * Filled by getFromCache and never cleared, so items found by earlier calls on the same
         * instance stay counted.
         */
        private final Map<Long, MakeupItemMetadata> metadataById;

        MakeupTreeItemsDataHandler(List<MakeupItemTreeManager.TreeItem> treeItems) {
            this.treeItems = treeItems;
            this.ids = new ArrayList<>(Collections2.transform(treeItems, MakeupTreeItemsDataHandler::idOf));
            this.metadataById = new HashMap<>();
        }

        private static Long idOf(MakeupItemTreeManager.TreeItem treeItem) {
            return Checks.checkNotNull(treeItem).id;
        }

        /**
         * Never expired: whether the network is used depends on getFromCache succeeding.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder().expired(false).build();
        }


        @Override
        public ListenableFuture<List<MakeupItemMetadata>> getFromCache() {
            // The recorded locale is written only by updateCache here and in
            // MakeupItemMetadataDataHandler, which share the key, so a save by either one
            // validates the rows for both. On a mismatch every item row is deleted and the lookup
            // fails.
            if (!PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "").equals(Value.getLocale())) {
                // Delete DB immediately.
                MakeupItemDAO.deleteAll(YmkDatabaseHelper.getWritableDatabase2());
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }

            // All lookups run inside one read transaction from CursorHelper.
            CursorHelper.runInTransaction(YmkDatabaseHelper.getReadableDatabase2(), this::fillCache, YMKDbTransaction.Source.GET_MAKEUP_ITEM);

            // A hit needs one found item per tree item; the result is then rebuilt in tree order.
            if (metadataById.size() == treeItems.size()) {
                List<MakeupItemMetadata> result = cachedInOrder();
                Log.debug(this.getClass().getName(), " getFromCache:" + result);
                return Futures.immediateFuture(result);
            }

            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        /**
         * Tree items with no row are skipped, which leaves the map smaller than the list and makes
         * getFromCache miss.
         */
        private void fillCache() {
            for (int i = 0; i < treeItems.size(); ++i) {
                MakeupItemTreeManager.TreeItem treeItem = treeItems.get(i);
                MakeupItemMetadata item = MakeupItemDAO.getById(YmkDatabaseHelper.getReadableDatabase2(), treeItem.id);
                if (item != null) {
                    metadataById.put(treeItem.id, item);
                }
            }
        }

        @Override
        public List<MakeupItemMetadata> updateCache(MakeupItemListResponse response) {
            // A null or empty response throws before anything is written or the locale is
            // recorded.
            if (response == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }
            final List<MakeupItemMetadata> items = response.getItems();
            if (CollectionUtils.isEmpty(items)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }
            // All rows are written in one write transaction, and the locale is recorded after the
            // transaction returns.
            CursorHelper.runInTransaction(YmkDatabaseHelper.getWritableDatabase2(), () -> saveItems(items), YMKDbTransaction.Source.UPDATE_MAKEUP_ITEM);

            PreferenceHelper.setString("MAKEUP_TEMPLATE_LANGUAGE", Value.getLocale());

            return items;
        }

        /**
         * Null entries are skipped, and each item is stored under its own id.
         */
        private static void saveItems(List<MakeupItemMetadata> items) {
            for (MakeupItemMetadata item : items) {
                if (item != null) {
                    MakeupItemDAO.save(YmkDatabaseHelper.getWritableDatabase2(), item.getId(), item);
                }
            }
        }

        /**
         * Returns cached items in the order of the tree items.
         */
        private List<MakeupItemMetadata> cachedInOrder() {
            List<MakeupItemMetadata> result = new ArrayList<>();
            for (int i = 0; i < treeItems.size(); ++i) {
                final long id = treeItems.get(i).id;
                if (metadataById.containsKey(id)) {
                    result.add(metadataById.get(id));
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return "[GetMKItemMetadataHandler, key:" + ids + "]";
        }
    }

    /**
     * Keeps makeup categories in SQLite for an ordered list of category items. categoryById serves
     * both as the lookup result and as the snapshot that getCachePolicy compares against the
     * items' last-modified times.
     */
    public static class MakeupCategoryDataHandler extends CacheStrategies.DataHandler<List<MakeupCategory>, CategoryListResponse> {
        /**
         * Filled only by getFromCache. Until that has run, hasChanged finds it empty and reports a
         * change for any non-empty item list.
         */
        private final Map<Long, MakeupCategory> categoryById;
        private final List<MakeupItemTreeManager.CategoryItem> categoryItems;
        private final List<Long> ids;

        MakeupCategoryDataHandler(List<MakeupItemTreeManager.CategoryItem> categoryItems) {
            this.categoryById = new HashMap<>();
            this.categoryItems = categoryItems;
            // Copied eagerly, so a null category item throws at construction. The copy fixes the
            // order used by cachedInOrder.
            this.ids = new ArrayList<>(Collections2.transform(categoryItems, MakeupCategoryDataHandler::idOf));
        }

        private static Long idOf(MakeupItemTreeManager.CategoryItem categoryItem) {
            return Checks.checkNotNull(categoryItem).id;
        }

        @Override
        public ListenableFuture<List<MakeupCategory>> getFromCache() {
            // language
            if (!PreferenceHelper.getString("MAKEUP_CATEGORY_LANGUAGE", "").equals(Value.getLocale())) {
                // On a locale change, both the rows and the in-memory snapshot are dropped, so the
                // next policy check also sees every category as changed.
                MakeupCategoryDAO.deleteAll(YmkDatabaseHelper.getWritableDatabase2());
                categoryById.clear();
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }

            // Categories missing from the database are skipped, which causes a miss below.
            for (int i = 0, size = categoryItems.size(); i < size; ++i) {
                MakeupItemTreeManager.CategoryItem categoryItem = categoryItems.get(i);
                MakeupCategory category = MakeupCategoryDAO.query(YmkDatabaseHelper.getReadableDatabase2(), categoryItem.id);
                if (category != null) {
                    categoryById.put(categoryItem.id, category);
                }
            }

            if (categoryById.size() == categoryItems.size()) {
                List<MakeupCategory> result = cachedInOrder();
                Log.debug(this.getClass().getName(), " getFromCache:" + result);
                return Futures.immediateFuture(result);
            }

            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        /**
         * Returns categories in the order of the ids.
         */
        private List<MakeupCategory> cachedInOrder() {
            List<MakeupCategory> result = new ArrayList<>();
            for (long id : ids) {
                if (categoryById.containsKey(id)) {
                    result.add(categoryById.get(id));
                }
            }

            return result;
        }

        @Override
        public List<MakeupCategory> updateCache(CategoryListResponse response) {
            // A null response or a null or empty category list throws before anything is saved.
            if (response == null || CollectionUtils.isEmpty(response.getMakeupCategories())) {
                throw new NullPointerException("getCategoryResponse is null");
            }
            final List<MakeupCategory> categories = response.getMakeupCategories();
            if (CollectionUtils.isEmpty(categories)) {
                throw new RuntimeException("category metadata response is empty");
            }

            // Each category that was loaded earlier is flagged as updated when its last-modified
            // time moved. For example, cached 100 and new 120 gives true, and 120 and 120 gives
            // false. Categories not loaded before are saved without touching the flag.
            for (int i = 0; i < categories.size(); ++i) {
                MakeupCategory category = categories.get(i);
                if (category != null) {
                    MakeupCategory cachedCategory = categoryById.get(category.getId());
                    if (cachedCategory != null) {
                        category.setUpdated(cachedCategory.getLastModified() != category.getLastModified());
                        MakeupCategoryDAO.save(YmkDatabaseHelper.getWritableDatabase2(), category.getId(), category);
                    } else {
                        MakeupCategoryDAO.save(YmkDatabaseHelper.getWritableDatabase2(), category.getId(), category);
                    }
                }
            }

            // language
            PreferenceHelper.setString("MAKEUP_CATEGORY_LANGUAGE", Value.getLocale());

            return categories;
        }

        /**
         * The same category only when it exists and its last-modified time equals the one the
         * category item carries.
         */
        private static boolean isSameCategory(MakeupCategory makeupCategory, MakeupItemTreeManager.CategoryItem categoryItem) {
            return makeupCategory != null && makeupCategory.getLastModified() == categoryItem.lastModified;
        }

        /**
         * Reports a change when any category item is missing from the snapshot or differs from it
         * in last-modified time. Example: item time 50 against a loaded time 40 gives true.
         */
        private boolean hasChanged() {
            // Compare all category map with categories.
            for (MakeupItemTreeManager.CategoryItem categoryItem : categoryItems) {
                if (!categoryById.containsKey(categoryItem.id) || !isSameCategory(categoryById.get(categoryItem.id), categoryItem)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Expiry here depends on what getFromCache has already loaded into the snapshot.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(hasChanged())
                    .build();
        }

        @Override
        public String toString() {
            return "[GetMKCategoryMetadataHandler, key:" + ids + "]";
        }
    }

    /**
     * Keeps makeup item metadata looked up by GUID rather than by tree id.
     */
    public static class MakeupItemMetadataDataHandler extends CacheStrategies.DataHandler<List<MakeupItemMetadata>, MakeupItemListResponse> {
        private final Collection<String> ids;

        public MakeupItemMetadataDataHandler(Collection<String> ids) {
            this.ids = Checks.checkNotNull(ids);
        }

        /**
         * Never expired: a fetch happens only when getFromCache misses.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder().expired(false).build();
        }

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> getFromCache() {
            // On a locale mismatch the rows are deleted, but the lookup still runs against the
            // emptied table. A non-empty id list then misses, while an empty one still succeeds
            // with an empty list.
            if (!PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "").equals(Value.getLocale())) {
                // Delete DB immediately.
                MakeupItemDAO.deleteAll(YmkDatabaseHelper.getWritableDatabase2());
            }

            final List<MakeupItemMetadata> items = new ArrayList<>();
            for (String id : ids) {
                MakeupItemMetadata item = MakeupItemDAO.getByGuid(YmkDatabaseHelper.getReadableDatabase2(), id);
                if (item != null) {
                    items.add(item);
                }
            }

            // A hit needs every requested GUID to be found.
            if (items.size() == this.ids.size()) {
                return Futures.immediateFuture(items);
            }

            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public List<MakeupItemMetadata> updateCache(MakeupItemListResponse response) {
            // A null or empty response throws before anything is saved or the locale is recorded.
            if (response == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }
            final List<MakeupItemMetadata> items = response.getItems();
            if (CollectionUtils.isEmpty(items)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }

            for (MakeupItemMetadata item : items) {
                // Only items with type id 0 are written. The result still includes every item, but
                // a later lookup by GUID finds only the stored ones.
                if (item != null && item.getTypeId() == 0) {
                    MakeupItemDAO.save(YmkDatabaseHelper.getWritableDatabase2(), item.getId(), item);
                }
            }
            // language
            PreferenceHelper.setString("MAKEUP_TEMPLATE_LANGUAGE", Value.getLocale());
            return items;
        }

        @Override
        public String toString() {
            return "[GetMKItemMetadataHandler, key:" + this.ids + "]";
        }
    }

    /**
     * Keeps makeup item lists keyed by a filter key, using a helper built for that key.
     */
    static class MakeupItemListDataHandler extends AbstractProviderHelperDataHandler<MakeupItemListResponse, MakeupItemListResponse> {

        MakeupItemListDataHandler(String filterKey) {
            super(new CacheProviders.MakeupItemListHelper(filterKey));
        }

        /**
         * Rebuilds a policy holding only the helper's expired flag.
         */
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder().expired(helper.getCache().getCachePolicy().expired).build();
        }

        @Override
        public String toString() {
            return "[GetMakeupItemListDataHandler, key:" + helper.key + "]";
        }
    }

    /**
     * Keeps download item responses keyed by a string, using a helper built for that key.
     */
    public static class DownloadItemDataHandler extends AbstractProviderHelperDataHandler<DownloadItemResponse, DownloadItemResponse> {

        DownloadItemDataHandler(String key) {
            super(new CacheProviders.DownloadItemHelper(key));
        }

        @Override
        public String toString() {
            return "[GetDownloadItemDataHandler, key:" + helper.key + "]";
        }
    }

    /**
     * Keeps result pages in the shared Cache DAO under an id built from the activity codes. A row
     * counts as fresh only on the calendar day it was written.
     */
    public static final class ResultPagesDataHandler extends CacheStrategies.DataHandler<GetResultPagesResponse, GetResultPagesResponse> {
        private final Collection<String> actCodes;

        ResultPagesDataHandler(Collection<String> actCodes) {
            this.actCodes = actCodes;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(isCacheStale())
                    .build();
        }

        /**
         * A missing row throws on its data field, and any parse failure throws as well. Both are
         * reported as CacheMissingException.
         */
        @Override
        public ListenableFuture<GetResultPagesResponse> getFromCache() {
            Cache cache = Databases.getCacheDao().get(GetResultPagesResponse.buildCacheId(actCodes));
            try {
                return Futures.immediateFuture(new GetResultPagesResponse(cache.data));
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public GetResultPagesResponse updateCache(GetResultPagesResponse response) {
            // A null response stores nothing and is returned as null. Otherwise the codes are
            // attached before the response is turned into a Cache row.
            if (response != null) {
                response.setActCodes(actCodes);
                Cache cache = response.toCache();
                Databases.getCacheDao().put(cache);
            }
            return response;
        }

        /**
         * Compares the year and day of year in the device's default calendar. Example: a row
         * written at 23:50 is stale at 00:10 the next day, though only twenty minutes old.
         */
        private boolean isCacheStale() {
            Cache cache = Databases.getCacheDao().get(GetResultPagesResponse.buildCacheId(actCodes));
            if (cache == null) {
                return true;
            }

            final Calendar now = Calendar.getInstance();
            final Calendar lastModified = Calendar.getInstance();
            lastModified.setTimeInMillis(cache.lastModified.getTime());
            return !(lastModified.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                    lastModified.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));
        }
    }

    /**
     * Turns the launcher feed into an ordered list of local card names. The list falls back to a
     * fixed default order when no usable feed is cached or received.
     */
    public static final class LauncherFeedDataHandler extends CacheStrategies.DataHandler<List<String>, GetLauncherFeedResponse> {
        private final CacheProviders.LauncherFeedHelper helper = new CacheProviders.LauncherFeedHelper();
        /**
         * The fallback order, used when the response is null or its result list is empty.
         */
        private final String[] defaultCards = {"card_horoscope", "card_live_brand_schedule", "card_live_schedule", "card_target",
                "card_feature_room", "card_trending"};

        @Override
        public CachePolicy getCachePolicy() {
            // Expiry follows the launcher feed helper's cache.
            return helper.getCache().getCachePolicy();
        }

        @Override
        public ListenableFuture<List<String>> getFromCache() {
            // Never reports a miss: with nothing cached, the default cards are returned as a hit.
            return Futures.immediateFuture(toCardList(helper.loadCached()));
        }

        @Override
        public List<String> updateCache(GetLauncherFeedResponse response) {
            // The raw response is stored before mapping, so later cache reads map it again.
            helper.save(response);
            return toCardList(response);
        }

        private List<String> toCardList(GetLauncherFeedResponse response) {
            // The fallback is a fixed-size view over the field array. A non-empty result list
            // whose ids are all unknown maps to an empty list, not to the defaults.
            List<String> defaults = Arrays.asList(defaultCards);
            return response != null && !CollectionUtils.isEmpty((Collection<?>) response.getResultList()) ? mapCards(response.getResultList()) : defaults;
        }

        // Maps the server card ids to the local card names
        private static List<String> mapCards(Iterable<GetLauncherFeedResponse.ResultListItem> items) {
            List<String> cards = new ArrayList<>();
            if (items != null) {
                for (GetLauncherFeedResponse.ResultListItem item : items) {
                    if (item != null && item.cardId != null) {
                        // Unknown or null ids are dropped, repeated ids add repeated cards, and
                        // action_card adds two cards. For example, daily_horoscope, action_card
                        // and trending give card_horoscope, card_target, card_feature_room and
                        // card_trending.
                        switch (item.cardId) {
                            case "daily_horoscope":
                                cards.add("card_horoscope");
                                break;
                            case "live_banner_1":
                                cards.add("card_live_schedule");
                                break;
                            case "action_card":
                                cards.add("card_target");
                                cards.add("card_feature_room");
                                break;
                            case "trending":
                                cards.add("card_trending");
                                break;
                            case "training":
                                cards.add("card_live_brand_schedule");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            Log.debug("LaunchCard original:" + cards);
            // When the preference flag is set and no live schedule card is present, one is
            // inserted right after the brand schedule card, or appended if that card is absent.
            // Example: [card_horoscope, card_live_brand_schedule, card_trending] gets
            // card_live_schedule at position 2.
            if (BeautyCirclePreferences.get().getBoolean("pref_force_enable", false)) {
                if (!cards.contains("card_live_schedule")) {
                    int indexOf = cards.indexOf("card_live_brand_schedule");
                    if (indexOf != -1) {
                        int position = indexOf + 1;
                        cards.add(position, "card_live_schedule");
                        Log.debug("LaunchCard No Live Card, insert After card_live_schedule, Pos:" + position);
                    } else {
                        cards.add("card_live_schedule");
                        Log.debug("LaunchCard No Live Card, Add card at last Pos.");
                    }
                }
                Log.debug("LaunchCard (Force Live):" + cards);
            }
            return cards;
        }
    }

}
