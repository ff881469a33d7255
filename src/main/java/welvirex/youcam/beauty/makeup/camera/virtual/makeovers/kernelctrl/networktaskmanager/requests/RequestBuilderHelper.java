/*
 * Builds request builders for catalog, SKU, launcher, event, template, upload and settings calls,
 * each typed to the response class its converter produces. Each method hands over two pieces: a
 * provider whose get() assembles a RequestParams from a YMKNetworkAPI URL plus query fields, and a
 * converter that turns the response text into a typed object. Where a method checks its arguments,
 * it does so when called, before any provider runs. The providers written in this class read
 * values such as the locale, country, push token or member id from static helpers when get() runs,
 * not when the builder is made. The class holds no fields, so its methods need no particular call
 * order.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.checks.Checks;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.network.RequestTask;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestParams;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.EventType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandCatalogResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.NetworkRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.ProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.SkinCareListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.AbTestResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandStoreSettingResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.AdUnitResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ApiResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BannerResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandInfoResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BuiltInColorResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ButtonPostIdsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BeautyFilmListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ConsultationModeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ContestListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.DownloadItemResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.EventListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PromotionPagesResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.LauncherSettingsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.NoticeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PerfectColorProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ProductInfoResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.InitResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.QueryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RacingModeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SettingsWithCountryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuPatternInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.LookInfoResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TemplateListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TemplateVersionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TopNMakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.VendorListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku.NetworkTaskResult;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku.SkuRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku.SkuTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuDownloader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateApi;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.MakeupItemTreeManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static factory for network request builders. Almost every method pairs a UrlParamsProvider with a
 * ResponseConverter and passes both to NetworkCacheRequests.request, so each returned builder goes
 * through that same request path. The one exception is getDefaultTemplatesByAll.
 */
public final class RequestBuilderHelper {

    /**
     * Takes no input; ConfigRequests supplies both the params and the parser, and the parser's
     * output type makes this builder a CategoryResponse builder.
     */
    public static RequestTask.Builder<CategoryResponse> buildConfigRequest() {
        return NetworkCacheRequests.request(ConfigRequests.configRequest(), ConfigRequests.configParser());
    }


    /**
     * A null brandId or displayType is rejected at once; categoryId is a primitive long, so it is
     * passed through with no range test.
     */
    public static RequestTask.Builder<GetTreeResponse> getBrandMakeupItems(String brandId, long categoryId, MakeupItemTreeManager.DisplayMakeupType displayType) {
        Checks.checkNotNull(brandId, "brandId must not be null");
        Checks.checkNotNull(displayType, "displayType must not be null");

        return NetworkCacheRequests.request(BrandMakeupRequests.brandMakeupRequest(brandId, categoryId, displayType), BrandMakeupRequests.brandMakeupParser());
    }

    /**
     * Only the collection reference is checked; its elements are not inspected here, so null or
     * duplicate names reach NamesParams as given.
     */
    public static RequestTask.Builder<DownloadItemResponse> getItemsByNames(Collection<String> names) {
        Checks.checkNotNull(names, "names must not be null");

        return NetworkCacheRequests.request(NamesParams.namesParams(names), NamesParams.namesResponseParser());
    }


    /**
     * Category ids go to CategoryParams unfiltered; an empty collection passes the check and is
     * forwarded as is.
     */
    public static RequestTask.Builder<CategoryListResponse> getCategories(Collection<Long> categories) {
        Checks.checkNotNull(categories, "categories must not be null");

        return NetworkCacheRequests.request(CategoryParams.categoryParams(categories), CategoryParams.categoryResponseParser());
    }


    /**
     * Resolves makeup ids through MkIdsParams and parses a MakeupItemListResponse; compare
     * getMakeupIds, which builds its own mkIds parameters and keeps the body as a plain String.
     */
    public static RequestTask.Builder<MakeupItemListResponse> getItemsByIds(Collection<Long> ids) {
        Checks.checkNotNull(ids, "ids must not be null");

        return NetworkCacheRequests.request(MkIdsParams.mkIdsParams(ids), MkIdsParams.mkResponseParser());
    }


    /**
     * Only guids and relation are object references that get checked; the three boolean flags go
     * to GetMakeupItemByGuids unchanged, and makeupItemListParser supplies the parsed list.
     */
    public static RequestTask.Builder<MakeupItemListResponse> getMakeupItemsByGuids(Collection<String> guids, boolean omitSkuTree, GetMakeupItemByGuids.Relation relation, boolean displayNgSource, boolean showParentOnly) {
        Checks.checkNotNull(guids, "guids must not be null");
        Checks.checkNotNull(relation, "relation must not be null");
        return NetworkCacheRequests.request(GetMakeupItemByGuids.getMakeupItemByGuidsRequest(guids, omitSkuTree, relation, displayNgSource, showParentOnly), GetMakeupItemByGuids.makeupItemListParser());
    }

    /**
     * Only beginDate is checked; offset and rowCount are forwarded without bounds checks, so a
     * negative value reaches NoticeRequests unchanged.
     */
    public static RequestTask.Builder<NoticeResponse> getOrdersSince(Date beginDate, int offset, int rowCount) {
        Checks.checkNotNull(beginDate, "beginDate must not be null");
        return NetworkCacheRequests.request(NoticeRequests.noticeParams(beginDate, offset, rowCount), NoticeRequests.noticeParser());
    }

    /**
     * The link collection is handed to GetResultPagesRequest.create, and responseParser turns the
     * reply into a GetResultPagesResponse.
     */
    public static RequestTask.Builder<GetResultPagesResponse> getResultPages(Collection<String> ecLinks) {
        Checks.checkNotNull(ecLinks, "action must not be null");
        return NetworkCacheRequests.request(GetResultPagesRequest.create(ecLinks), GetResultPagesRequest.responseParser());
    }

    /**
     * order must be non-null; categoryId, offset and rowCount are primitives forwarded unchecked
     * to GetMakeupItemList.
     */
    public static RequestTask.Builder<MakeupItemListResponse> getMakeupItemList(long categoryId, int offset, int rowCount, GetMakeupItemList.Order order) {
        Checks.checkNotNull(order, "order must not be null");
        return NetworkCacheRequests.request(GetMakeupItemList.getMakeupItemListRequest(categoryId, offset, rowCount, order), GetMakeupItemList.makeupItemListParser());
    }


    /**
     * Raw variant: ResponseConverter.StringConverter keeps the body as text, so callers parse it
     * themselves.
     */
    public static RequestTask.Builder<String> getMakeupIds(final Collection<Long> ids) {
        Checks.checkNotNull(ids, "tids must not be null");
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                // The provider reads ids only when get() runs, so elements added to or removed
                // from the caller's collection before then change the request.
                RequestParams params = new RequestParams(YMKNetworkAPI.getMkIdsUrl());

                // Adds one mkIds entry per element by repeating the key rather than joining: ids
                // [3, 7, 7] give mkIds=3, mkIds=7, mkIds=7, so duplicates are kept and an empty
                // collection sends no mkIds at all. The loop variable is typed Object, so
                // String.valueOf(Object) is used and a null element would be sent as the text
                // null.
                for (Object v : ids)
                    params.add("mkIds", String.valueOf(v));

                return params;
            }
        }, new ResponseConverter.StringConverter());
    }


    /**
     * Same raw String result as getMakeupIds, but aimed at the ids-details URL and carrying the
     * member id alongside the ids.
     */
    public static RequestTask.Builder<String> getMakeupIdDetails(final Collection<Long> ids) {
        Checks.checkNotNull(ids, "tids must not be null");
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getIdsDetailsUrl());
                // The member id goes through String.valueOf, so whatever getMemberId returns is
                // sent in its string form.
                params.add("mid", String.valueOf(YMKNetworkAPI.getMemberId()));
                // Unlike getMakeupIds, all ids travel in one tids value produced by
                // CollectionJoiner, not as repeated keys.
                params.add("tids", CollectionJoiner.join(ids));
                return params;
            }
        }, new ResponseConverter.StringConverter());
    }


    public static RequestTask.Builder<BuiltInColorResponse> getCountryConfig() {
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                // Common params go first, then the language from Value.getLocale, then the
                // country, which CountryPrefs writes under the key passed in, here country.
                RequestParams params = new RequestParams(YMKNetworkAPI.getCountryConfigUrl());
                YMKNetworkAPI.addCommonParams(params);
                params.add("lang", Value.getLocale());
                CountryPrefs.addCountry(params, "country");
                return params;
            }
        }, new ResponseConverter<BuiltInColorResponse>() {
            @Override
            public BuiltInColorResponse convert(String content) {
                // convert declares no checked exceptions here, so any Throwable from the response
                // constructor is made unchecked by ThrowableUtils.asUnchecked and rethrown through
                // ExceptionUtils.propagate. Because the catch branch ends in a throw statement, it
                // needs no return value. The anonymous and lambda converters below use the same
                // wrapping.
                try {
                    return new BuiltInColorResponse(content);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
                }
            }
        });
    }


    /**
     * The same query object feeds both the request and guidResponseParser, so the parser is built
     * from the query that produced the response.
     */
    public static RequestTask.Builder<NetworkTaskResult> getSkuConfig(SkuDownloader2.SkuQuery query) {
        Checks.checkNotNull(query, "setting must not be null");
        return NetworkCacheRequests.request(SkuRequests.getSkusByGuidRequest(query), SkuRequests.guidResponseParser(query));
    }


    /**
     * Unlike getSkuConfig, this parses into a SkuTreeResponse via skuTreeResponseParser, and it
     * checks the type string as well as the query.
     */
    public static RequestTask.Builder<SkuTreeResponse> getSkuConfigByType(String type, SkuDownloader2.SkuQuery query) {
        Checks.checkNotNull(type, "type must not be null");
        Checks.checkNotNull(query, "setting must not be null");
        return NetworkCacheRequests.request(SkuRequests.skuTreeRequest(type, query), SkuRequests.skuTreeResponseParser());
    }


    /**
     * Shares guidResponseParser(query) with getSkuConfig, so both produce a NetworkTaskResult;
     * only the request differs, since guidV2Request takes the explicit guid collection.
     */
    public static RequestTask.Builder<NetworkTaskResult> getSkuConfigByGuids(Collection<String> guids, SkuDownloader2.SkuQuery query) {
        Checks.checkNotNull(guids, "guids must not be null");
        Checks.checkNotNull(query, "setting must not be null");
        return NetworkCacheRequests.request(SkuRequests.guidV2Request(guids, query), SkuRequests.guidResponseParser(query));
    }


    /**
     * brandId is checked, then BrandInfoRequests supplies the request and a BrandInfoResponse
     * parser.
     */
    public static RequestTask.Builder<BrandInfoResponse> getBrandInfo(String brandId) {
        Checks.checkNotNull(brandId, "brandId must not be null");
        return NetworkCacheRequests.request(BrandInfoRequests.brandInfoRequest(brandId), BrandInfoRequests.brandInfoParser());
    }


    /**
     * eventType, eventId and brandId are checked, but a null bannerDuration is forwarded as is;
     * the numeric and boolean arguments go to EventListRequests unchanged.
     */
    public static RequestTask.Builder<EventListResponse> getEventList(EventType eventType, int offset, int rowCount, long lastModified, boolean ignoreBanner, String eventId, String brandId, String bannerDuration) {
        Checks.checkNotNull(eventType, "type must not be null");
        Checks.checkNotNull(eventId, "eventId must not be null");
        Checks.checkNotNull(brandId, "brandId must not be null");
        return NetworkCacheRequests.request(EventListRequests.eventListRequest(eventType, offset, rowCount, lastModified, ignoreBanner, eventId, brandId, bannerDuration), EventListRequests.eventListParser());
    }

    /**
     * guids and brandId are checked; country is forwarded even if null, and ProductRequests parses
     * the reply into a TemplateListResponse.
     */
    public static RequestTask.Builder<TemplateListResponse> getGuidsForBrand(final List<String> guids, String brandId, String country) {
        Checks.checkNotNull(guids, "guids must not be null");
        Checks.checkNotNull(brandId, "brandId must not be null");

        return NetworkCacheRequests.request(ProductRequests.guidsRequest(guids, brandId, country), ProductRequests.guidsConverter());
    }

    public static RequestTask.Builder<LauncherSettingsResponse> getLauncherSettings() {
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                // Only the common params are added, with no language or country, unlike
                // getCountryConfig.
                RequestParams params = new RequestParams(YMKNetworkAPI.getLauncherSettingsUrl());
                YMKNetworkAPI.addCommonParams(params);
                return params;
            }
        }, new ResponseConverter<LauncherSettingsResponse>() {
            @Override
            public LauncherSettingsResponse convert(String content) {
                try {
                    return new LauncherSettingsResponse(content);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
                }
            }
        });
    }

    public static RequestTask.Builder<DownloadItemResponse> getUserBanners() {
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                // Sends just the common params to the user-banners URL and parses the body into a
                // DownloadItemResponse, the same type getItemsByNames yields.
                RequestParams params = new RequestParams(YMKNetworkAPI.getUserBannersUrl());
                YMKNetworkAPI.addCommonParams(params);
                return params;
            }
        }, new ResponseConverter<DownloadItemResponse>() {
            @Override
            public DownloadItemResponse convert(String content) {
                try {
                    return new DownloadItemResponse(content);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
                }
            }
        });
    }

    /** The SKU vendors (brand booths) in the order the server ranks them. */
    public static RequestTask.Builder<VendorListResponse> getBoothInfo() {
        // The provider is written as a lambda. The GsonConverter uses the shared
        // GsonBaseResponse.GSON instance, and the anonymous TypeToken subclass keeps the full
        // VendorListResponse type available to Gson at runtime.
        return NetworkCacheRequests.request(() -> {
            RequestParams params = new RequestParams(YMKNetworkAPI.getVendorListUrl());
            YMKNetworkAPI.addCommonParams(params);
            CountryPrefs.addCountry(params, "country");
            return params;
        }, new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<VendorListResponse>() {}));
    }

    /** The launcher feed's cards of the given ids; refresh asks the server for a fresh copy. */
    public static RequestTask.Builder<GetLauncherFeedResponse> getFeed(List<String> ids, boolean refresh) {
        // Both ids and refresh are captured by the lambda and read each time get() runs. Each id
        // becomes its own ids entry, so [a, b] sends ids=a and ids=b, and refresh is sent as true
        // or false via String.valueOf(boolean). ids is not checked here: a null list would throw a
        // NullPointerException from the loop when get() runs, not when this method is called.
        return NetworkCacheRequests.request(() -> {
            RequestParams params = new RequestParams(YMKNetworkAPI.getLauncherFeedUrl());
            YMKNetworkAPI.addCommonParams(params);
            for (String id : ids)
                params.add("ids", id);
            params.add("refresh", String.valueOf(refresh));
            return params;
        }, content -> {
            try {
                return new GetLauncherFeedResponse(content);
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
            }
        });
    }

    /** The launcher messages of the signed-in user's customers (brands). */
    public static RequestTask.Builder<CustomerResponseParser> getLauncherMessages() {
        // Carries only the common params; the reply is parsed by CustomerResponseParser, the same
        // type getCustomersByIds returns, though the URL is different.
        return NetworkCacheRequests.request(() -> {
            RequestParams params = new RequestParams(YMKNetworkAPI.getLauncherMessagesUrl());
            YMKNetworkAPI.addCommonParams(params);
            return params;
        }, content -> {
            try {
                return new CustomerResponseParser(content);
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
            }
        });
    }

    /**
     * Hits the same launcher feed URL as getFeed but without common params, ids or refresh; it
     * sends fixed product, version, versiontype and platform literals plus the account locale and
     * Value.getAppVersion instead.
     */
    public static RequestTask.Builder<GetLauncherFeedResponse> getLauncherFeed() {
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getLauncherFeedUrl());
                params.add("product", "Youcam Beauty ");
                params.add("version", "1.0");
                params.add("versiontype", "for Android");
                params.add("platform", "Android");
                // Uses the account's locale with no fallback to the app locale, unlike
                // getLanguageSettings, so whatever getAccountLocale returns is added as is.
                params.add("locale", AccountManager.getAccountLocale());
                params.add("appVersion", Value.getAppVersion());
                return params;
            }
        }, new ResponseConverter<GetLauncherFeedResponse>() {
            @Override
            public GetLauncherFeedResponse convert(String content) {
                try {
                    return new GetLauncherFeedResponse(content);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
                }
            }
        });
    }


    /**
     * Takes any Iterable, not only a Collection; the capability flag is forwarded to
     * AdUnitRequests together with the ids.
     */
    public static RequestTask.Builder<AdUnitResponse> getAdUnits(Iterable<String> adUnitIds, boolean clientSideAiCapability) {
        Checks.checkNotNull(adUnitIds, "adUnitIDs must not be null");
        return NetworkCacheRequests.request(AdUnitRequests.adUnitRequest(adUnitIds, clientSideAiCapability), AdUnitRequests.adUnitResponseParser());
    }

    /**
     * domain must be non-null; InitRequest supplies both halves, and its converter gives an
     * InitResponse.
     */
    public static RequestTask.Builder<InitResponse> getDomainInfo(String domain) {
        Checks.checkNotNull(domain, "domain must not be null");
        return NetworkCacheRequests.request(InitRequest.initRequest(domain), InitRequest.initConverter());
    }

    /**
     * A single id is sent: featureId 7 becomes filmIds=7. No common params are added, and the body
     * stays raw text.
     */
    public static RequestTask.Builder<String> getFilmsByIds(final long featureId) {
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getFilmsUrl());
                params.add("filmIds", String.valueOf(featureId));
                return params;
            }
        }, new ResponseConverter.StringConverter());
    }

    public static RequestTask.Builder<TemplateVersionResponse> getTemplateVersion(final String type, final String version) {
        Checks.checkNotNull(type, "type must not be null");
        Checks.checkNotNull(version, "version must not be null");
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                // The common params are added before the JSON field, outside the try block, so
                // only the JSON building is wrapped.
                RequestParams params = new RequestParams(YMKNetworkAPI.getTemplateVersionUrl());
                YMKNetworkAPI.addCommonParams(params);
                try {
                    // Wraps the single type/version pair in a one-element JSON array and sends its
                    // text as templateVer; type t with version 2.0 yields an array holding one
                    // object whose type is t and whose ver is 2.0.
                    JSONArray objArr = new JSONArray();
                    JSONObject objTmp = new JSONObject();
                    // On a fresh object, accumulate with a missing key just stores the value; it
                    // builds an array only if the same key is accumulated twice.
                    objTmp.accumulate("type", type);
                    objTmp.accumulate("ver", version);
                    objArr.put(objTmp);
                    params.add("templateVer", objArr.toString());
                    return params;
                } catch (Throwable e) {
                    // JSONObject.accumulate is declared to throw org.json's checked JSONException,
                    // and get() declares none here, so the exception is wrapped as unchecked.
                    throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
                }
            }
        }, new ResponseConverter<TemplateVersionResponse>() {
            @Override
            public TemplateVersionResponse convert(String content) {
                try {
                    return new TemplateVersionResponse(content);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
                }
            }
        });
    }

    /**
     * offset and rowCount go unchecked to ContentListRequests, whose contentList parser yields a
     * CategoryListResponse.
     */
    public static RequestTask.Builder<CategoryListResponse> getItemPage(int offset, int rowCount) {
        return NetworkCacheRequests.request(ContentListRequests.contentListRequest(offset, rowCount), ContentListRequests.contentListResponseParser());
    }

    /**
     * Same helper class, but uses the categoryList pair, which takes an extra lastId and yields a
     * BeautyFilmListResponse.
     */
    public static RequestTask.Builder<BeautyFilmListResponse> getItemPageByLong(long lastId, int offset, int rowCount) {
        return NetworkCacheRequests.request(ContentListRequests.categoryListRequest(lastId, offset, rowCount), ContentListRequests.categoryListResponseParser());
    }

    public static RequestTask.Builder<SettingsWithCountryResponse> getSettingsWithCountry() {
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                // Same parameter set as getCountryConfig (common params, lang, country), sent to
                // the settings-with-country URL and parsed into a SettingsWithCountryResponse.
                RequestParams params = new RequestParams(YMKNetworkAPI.getSettingsWithCountryUrl());
                YMKNetworkAPI.addCommonParams(params);
                params.add("lang", Value.getLocale());
                CountryPrefs.addCountry(params, "country");
                return params;
            }
        }, new ResponseConverter<SettingsWithCountryResponse>() {
            @Override
            public SettingsWithCountryResponse convert(String content) {
                try {
                    return new SettingsWithCountryResponse(content);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
                }
            }
        });
    }

    public static RequestTask.Builder<ButtonPostIdsResponse> getLanguageSettings() {
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getLanguageSettingsUrl());
                String species = AccountManager.getAccountLocale();
                // TextUtils.isEmpty is true for both null and a zero-length string, so in either
                // case the app locale from Value.getLocale is sent instead of the account locale.
                // No common params are added.
                params.add("lang", TextUtils.isEmpty(species) ? Value.getLocale() : species);
                return params;
            }
        }, new ResponseConverter<ButtonPostIdsResponse>() {
            @Override
            public ButtonPostIdsResponse convert(String content) {
                try {
                    return new ButtonPostIdsResponse(content);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
                }
            }
        });
    }

    /**
     * Only exclusiveId is checked; it is captured and added when get() runs, together with the two
     * format versions and the common params, and the reply is parsed into the generic ApiResponse.
     */
    public static RequestTask.Builder<ApiResponse> getExclusiveMakeup(final String exclusiveId) {
        Checks.checkNotNull(exclusiveId, "exclusiveId must not be null");
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getExclusiveMakeupUrl());
                // The makeup format version follows TemplateUtils.TEMPLATE_VERSION, while the SKU format
                // version is fixed. String.valueOf(4.0F) sends it as "4.0".
                params.add("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                params.add("skuFormatVer", String.valueOf(4.0F));
                params.add("exclusiveId", exclusiveId);
                YMKNetworkAPI.addCommonParams(params);
                return params;
            }
        }, new ResponseConverter<ApiResponse>() {
            @Override
            public ApiResponse convert(String content) {
                try {
                    return new ApiResponse(content);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
                }
            }
        });
    }

    public static RequestTask.Builder<ApiResponse> getPhoneSettings(final boolean enable) {
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getPhoneSettingsUrl());
                params.add("product", "Youcam Beauty ");
                params.add("version", "1.0");
                params.add("versiontype", "for Android");
                params.add("platform", "Android");
                // The push token is read from Value when get() runs, so a token that changes
                // before the request is built is picked up.
                params.add("phoneId", Value.getPushToken());
                // The flag is sent as the capitalised words True or False rather than
                // Boolean.toString's lower-case form; enable=false sends on=False.
                params.add("on", enable ? "True" : "False");
                return params;
            }
        }, new ResponseConverter<ApiResponse>() {
            @Override
            public ApiResponse convert(String content) {
                try {
                    return new ApiResponse(content);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
                }
            }
        });
    }

    public static RequestTask.Builder<QueryResponse> getEventsByIds(final Collection<String> eventIds) {
        Checks.checkNotNull(eventIds, "eventIds must not be null");
        return NetworkCacheRequests.request(new UrlParamsProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getEventsUrl());
                YMKNetworkAPI.addCommonParams(params);
                // Each id gets its own eventIds entry, so [e1, e2] sends the key twice; the cast
                // to String matches the Collection<String> element type. The country is appended
                // after the ids.
                for (Object v : eventIds)
                    params.add("eventIds", (String) v);
                CountryPrefs.addCountry(params, "country");
                return params;
            }
        }, new ResponseConverter<QueryResponse>() {
            @Override
            public QueryResponse convert(String content) {
                try {
                    return new QueryResponse(content);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
                }
            }
        });
    }

    /**
     * The lambdas forward to private helpers. The params helper takes makeupCollection first and
     * type second, the reverse of this method's order, so keep the two in step when editing
     * either.
     */
    public static RequestTask.Builder<MakeupCollectionResponse> getMakeupCollection(String type, boolean makeupCollection, boolean inplace) {
        return NetworkCacheRequests.request(
                () -> buildMakeupCollectionParams(makeupCollection, type, inplace),
                s -> parseMakeupCollectionResponse(s)
        );
    }

    private static RequestParams buildMakeupCollectionParams(boolean makeupCollection, String type, boolean inplace) {
        RequestParams params = new RequestParams(YMKNetworkAPI.getMakeupCollectionUrl());
        // makeupCollection picks which version parameters appendVersionParams adds:
        // MAKEUP_COLLECTION when true, DEFAULT when false.
        YMKNetworkAPI.appendVersionParams(params, makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
        params.add("lang", Value.getLocale());
        // Collection requests use a fixed content version; others follow the template version
        params.add("contentVer", makeupCollection ? "4.0" : String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        params.add("type", type);
        // inplace becomes the string true or false.
        params.add("inplace", Boolean.valueOf(inplace).toString());
        CountryPrefs.addCountry(params, "country");
        return params;
    }

    private static MakeupCollectionResponse parseMakeupCollectionResponse(String content) {
        try {
            // Parsed with the shared GsonBaseResponse.GSON instance straight into
            // MakeupCollectionResponse, unlike the constructor-based parsers elsewhere here;
            // anything fromJson throws passes through the same unchecked wrapping.
            return GsonBaseResponse.GSON.fromJson(content, MakeupCollectionResponse.class);
        } catch (Throwable e) {
            throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
        }
    }

    /**
     * Uses IdsRequests.idsLangParams with idsResponseParser for a PromotionPagesResponse;
     * getReplacedLinks uses the sibling idsParams and a different parser, so the two pairs must
     * not be swapped.
     */
    public static RequestTask.Builder<PromotionPagesResponse> getIdsDetails(Collection<String> idsParams) {
        Checks.checkNotNull(idsParams, "ids must not be null");
        return NetworkCacheRequests.request(IdsRequests.idsLangParams(idsParams), IdsRequests.idsResponseParser());
    }

    /**
     * The url collection goes to IdsRequests.idsParams, and replacedLinkResponseParser yields a
     * GetReplacedECLinkResponse.
     */
    public static RequestTask.Builder<GetReplacedECLinkResponse> getReplacedLinks(Collection<String> urls) {
        Checks.checkNotNull(urls, "ids must not be null");
        return NetworkCacheRequests.request(IdsRequests.idsParams(urls), IdsRequests.replacedLinkResponseParser());
    }

    /**
     * The EmailParams object is checked as a whole, and its fields are not inspected here; the
     * reply is kept as a String via SendEmailRequest.stringConverter.
     */
    public static RequestTask.Builder<String> sendEmail(SendEmailRequest.EmailParams emailContent) {
        Checks.checkNotNull(emailContent, "emailContent must not be null");
        return NetworkCacheRequests.request(SendEmailRequest.sendEmailRequest(emailContent), SendEmailRequest.stringConverter());
    }

    /**
     * getCustomers builds the identical params and parser from CustomerParams; this variant adds
     * the null check on the id collection.
     */
    public static RequestTask.Builder<CustomerResponseParser> getCustomersByIds(Collection<String> customerIds) {
        Checks.checkNotNull(customerIds, "customerIds must not be null");
        return NetworkCacheRequests.request(CustomerParams.customerParams(customerIds), CustomerParams.customerResponseParser());
    }


    /**
     * Only the upload file is checked; langInfo, params and src are forwarded as given, even if
     * null.
     */
    public static RequestTask.Builder<SkuPatternInfo> uploadAiFile(String langInfo, String params, String src, NetworkFile.UploadFile aiTransferFile) {
        Checks.checkNotNull(aiTransferFile, "Ai transfer file must not be null");
        return NetworkCacheRequests.request(AiTransferRequests.aiTransferRequest(langInfo, params, src, aiTransferFile), AiTransferRequests.aiTransferResponseParser());
    }


    /**
     * Takes no input; ProductInfoParams supplies the request and a ProductInfoResponse parser.
     */
    public static RequestTask.Builder<ProductInfoResponse> getAccountInfo() {
        return NetworkCacheRequests.request(ProductInfoParams.productParams(), ProductInfoParams.productResponseParser());
    }

    /**
     * Builds the skin-care list request from NetworkRequests and parses the reply into a
     * SkinCareListResponse.
     */
    public static RequestTask.Builder<SkinCareListResponse> getTaskList() {
        return NetworkCacheRequests.request(NetworkRequests.skinCareListRequest(), NetworkRequests.skinCareListParser());
    }

    /**
     * Builds the brand catalog request from NetworkRequests and parses the reply into a
     * BrandCatalogResponse.
     */
    public static RequestTask.Builder<BrandCatalogResponse> getTaskDetails() {
        return NetworkCacheRequests.request(NetworkRequests.brandCatalogRequest(), NetworkRequests.brandCatalogParser());
    }

    /**
     * Sends the given ids through NetworkRequests.brandListRequest and parses a BrandsResponse;
     * the collection is not checked here.
     */
    public static RequestTask.Builder<BrandsResponse> getTaskDetailsByIds(Collection<String> taskIds) {
        return NetworkCacheRequests.request(NetworkRequests.brandListRequest(taskIds), NetworkRequests.brandListParser());
    }

    /**
     * The guids go to NetworkRequests.productIdsRequest, and the reply becomes a ProductsResponse.
     */
    public static RequestTask.Builder<ProductsResponse> getTaskStatuses(Collection<String> guids) {
        return NetworkCacheRequests.request(NetworkRequests.productIdsRequest(guids), NetworkRequests.productIdsParser());
    }

    /**
     * Same request and parser as getCustomersByIds, without the null check on ids.
     */
    public static RequestTask.Builder<CustomerResponseParser> getCustomers(Collection<String> ids) {
        return NetworkCacheRequests.request(CustomerParams.customerParams(ids), CustomerParams.customerResponseParser());
    }

    /** The consultation settings of the brands (comma-separated ids), in the app's language. */
    public static RequestTask.Builder<ConsultationModeResponse> getBrandSettings(String brandIds) {
        // brandIds is forwarded unchecked to BrandSettingsRequests.
        return NetworkCacheRequests.request(BrandSettingsRequests.brandSettingsRequest(brandIds), BrandSettingsRequests.brandSettingsResponseParser());
    }

    /**
     * Both arguments are captured by the lambda and used only when get() runs; a null type would
     * fail at type.toString() in buildContestParams at that point.
     */
    public static RequestTask.Builder<ContestListResponse> getContestInfo(List<String> guids, ContestType type) {
        return NetworkCacheRequests.request(
                () -> buildContestParams(guids, type),
                s -> parseContestResponse(s)
        );
    }

    private static RequestParams buildContestParams(List<String> guids, ContestType type) {
        RequestParams params = new RequestParams(YMKNetworkAPI.getContestUrl());
        // All guids share one guid value produced by CollectionJoiner.
        params.add("guid", CollectionJoiner.join(guids));
        // Lower-casing with Locale.ENGLISH keeps the value independent of the device locale: LOOK
        // is sent as look and COLLAGE as collage.
        params.add("type", type.toString().toLowerCase(Locale.ENGLISH));
        // bcLocale comes from the account locale, which is read when the params are built.
        params.add("bcLocale", AccountManager.getAccountLocale());
        return params;
    }

    private static ContestListResponse parseContestResponse(String content) {
        try {
            return new ContestListResponse(content);
        } catch (Throwable e) {
            throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
        }
    }

    public static RequestTask.Builder<LookInfoResponse> getSystemInfo() {
        return NetworkCacheRequests.request(
                () -> buildSystemParams(),
                s -> parseSystemResponse(s)
        );
    }

    private static RequestParams buildSystemParams() {
        RequestParams params = new RequestParams(YMKNetworkAPI.getSystemInfoUrl());
        // Only the account locale is sent, under lang, with no fallback and no common params.
        params.add("lang", AccountManager.getAccountLocale());
        return params;
    }

    private static LookInfoResponse parseSystemResponse(String content) {
        try {
            return new LookInfoResponse(content);
        } catch (Throwable e) {
            throw ExceptionUtils.propagate(ThrowableUtils.asUnchecked(e));
        }
    }

    /**
     * All three arguments go unchecked to BannerRequests.bannerRequestWithIds; skus is passed as
     * one String.
     */
    public static RequestTask.Builder<BannerResponse> getBannerAd(BannerUtils.BannerAdUnitType type, String brandId, String skus) {
        return NetworkCacheRequests.request(BannerRequests.bannerRequestWithIds(type, brandId, skus), BannerRequests.bannerResponseParser());
    }

    /**
     * CountryParams supplies both halves, and the result type is PerfectColorProductsResponse.
     */
    public static RequestTask.Builder<PerfectColorProductsResponse> getResults() {
        return NetworkCacheRequests.request(CountryParams.countryParams(), CountryParams.responseParser());
    }

    /**
     * publisher and placement are forwarded to StoreRequests without checks.
     */
    public static RequestTask.Builder<BrandStoreSettingResponse> getAdStrategy(String publisher, String placement) {
        return NetworkCacheRequests.request(StoreRequests.storeRequest(publisher, placement), StoreRequests.storeResponseParser());
    }

    /**
     * testNames and tag are forwarded to AbTestRequests, whose parser yields an AbTestResponse.
     */
    public static RequestTask.Builder<AbTestResponse> getAbTests(Collection<String> testNames, String tag) {
        return NetworkCacheRequests.request(AbTestRequests.abTestRequest(testNames, tag), AbTestRequests.abTestParser());
    }

    /**
     * Uses AdUnitParams, not the AdUnitRequests helper that getAdUnits uses, and parses a
     * RacingModeResponse; this request takes no capability flag.
     */
    public static RequestTask.Builder<RacingModeResponse> getRecommendations(Iterable<String> adUnitIds) {
        return NetworkCacheRequests.request(AdUnitParams.adUnitParams(adUnitIds), AdUnitParams.adUnitResponseParser());
    }

    /**
     * Checks both strings, then lets PayloadRequests build the request; compare postPayload, which
     * builds its params inline from the post-payload URL.
     */
    public static RequestTask.Builder<ApiResponse> getPayloadResult(String payload, String env) {
        Checks.checkNotNull(payload, "payload must not be null");
        Checks.checkNotNull(env, "env must not be null");
        return NetworkCacheRequests.request(PayloadRequests.payloadRequest(payload, env), PayloadRequests.payloadResponseParser());
    }

    /**
     * All four arguments are checked before ZipUploadRequests builds the upload request; the File
     * is not opened or tested for existence here.
     */
    public static RequestTask.Builder<ApiResponse> uploadZipFile(String secretId, File zipFile, String name, String guid) {
        Checks.checkNotNull(secretId, "secretId must not be null");
        Checks.checkNotNull(zipFile, "zipFile must not be null");
        Checks.checkNotNull(name, "name must not be null");
        Checks.checkNotNull(guid, "guid must not be null");
        return NetworkCacheRequests.request(ZipUploadRequests.zipUploadRequest(secretId, zipFile, name, guid), ZipUploadRequests.zipUploadResponseParser());
    }

    /**
     * All three strings must be non-null; BrandEmailRequests supplies the request and a
     * String-typed parser.
     */
    public static RequestTask.Builder<String> submitFeedback(String brandId, String email, String payload) {
        Checks.checkNotNull(brandId, "brandId must not be null");
        Checks.checkNotNull(email, "email must not be null");
        Checks.checkNotNull(payload, "payload must not be null");
        return NetworkCacheRequests.request(
                BrandEmailRequests.brandEmailRequest(brandId, email, payload),
                BrandEmailRequests.brandEmailResponseParser()
        );
    }

    /**
     * ids are passed unchecked to MakeupCollectionParams; the result has the same
     * MakeupCollectionResponse type as getMakeupCollection, though a different helper builds it.
     */
    public static RequestTask.Builder<MakeupCollectionResponse> getRankings(List<String> ids) {
        return NetworkCacheRequests.request(MakeupCollectionParams.makeupCollectionRequest(ids), MakeupCollectionParams.makeupCollectionResponseParser());
    }

    public static RequestTask.Builder<ApiResponse> postPayload(String payload, String env) {
        Checks.checkNotNull(payload, "payload must not be null");
        Checks.checkNotNull(env, "env must not be null");
        return NetworkCacheRequests.request(
                () -> buildPostPayloadParams(payload, env),
                s -> parsePostPayloadResponse(s)
        );
    }

    private static RequestParams buildPostPayloadParams(String payload, String env) {
        RequestParams params = new RequestParams(YMKNetworkAPI.getPostPayloadUrl());
        // payload and env are sent as plain query fields, each under its own name, with no common
        // params.
        params.add("payload", payload);
        params.add("env", env);
        return params;
    }

    private static ApiResponse parsePostPayloadResponse(String content) {
        try {
            return new ApiResponse(content);
        } catch (Throwable e) {
            // Objects.requireNonNull returns its argument when it is non-null, so the unchecked
            // throwable from asUnchecked is thrown directly instead of going through
            // ExceptionUtils.propagate; if asUnchecked returned null, a NullPointerException would
            // be thrown in its place.
            throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
        }
    }

    /**
     * ids are checked, then IdsParams builds the request and a TemplateApi.TemplateResponse
     * parser.
     */
    public static RequestTask.Builder<TemplateApi.TemplateResponse> getTemplates(Collection<String> ids) {
        Checks.checkNotNull(ids, "ids must not be null");
        return NetworkCacheRequests.request(IdsParams.idsRequest(ids), IdsParams.templateResponseParser());
    }

    public static RequestTask.Builder<TopNMakeupCollectionResponse> getDefaultTemplatesByAll() {
        // The builder is constructed directly from MakeupCollectionRequest's request and
        // converter, so nothing NetworkCacheRequests.request would add to a builder applies to
        // this one.
        return new RequestTask.Builder<>(MakeupCollectionRequest.makeupCollectionRequest(), MakeupCollectionRequest.responseConverter());
    }

    /**
     * Selects the contest type that getContestInfo sends; each constant's name, lower-cased,
     * becomes the type query value, so renaming a constant changes what the server receives.
     */
    public enum ContestType {
        LOOK,
        COLLAGE
    }

}
