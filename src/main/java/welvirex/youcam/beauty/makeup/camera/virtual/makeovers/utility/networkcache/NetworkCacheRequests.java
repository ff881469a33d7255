/*
 * Wraps the app's server calls as RxJava Singles and, for most of them, lets a per-request cache
 * strategy choose between stored data and a fresh network reply. Each request class extends
 * BaseNetworkCacheRequest and overrides fetch(). fetch() builds a RequestTask.Builder, either
 * through request() or through RequestBuilderHelper and the other request factories, and hands it
 * to fromRequest. fromRequest defers the real network work until subscription, then runs it on the
 * shared NetworkTaskManager with the io scheduler. Most fetch() methods pass that network Single,
 * with a data handler matched to the reply type, to this.cacheStrategy.apply; a few return the
 * network Single directly, or apply a fixed strategy. Builders started with request() carry
 * checkResponse as their response callback, which only logs empty or non-ok replies and does not
 * fail the request.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.gson.GsonHelper;
import com.pf.common.annotation.JsonModel;
import com.pf.common.network.CacheableRequest;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.google.common.base.Preconditions;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.UrlParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipFilm;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.CollageEntity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.BannerRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.BrandActivationRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.BrandPayloadRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.BrandSwitchRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.CustomerParams;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.NamesParams;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.GetMakeupItemByGuids;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.ItemDetailRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.MailRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.MakeupCollectionParams;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.NoticeRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RecommendProductsRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.S3UploadRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.ServerTimestampRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.SkuSetLastModifiedRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.StoreRequests2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.SubscriptionIdsRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.UploadForAiBaRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.UploadForAiRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.WarmUpRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BannerResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandPayloadResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandStoreSettingResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandSwitchResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BuiltInColorResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ButtonPostIdsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ContestListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.DownloadItemResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.LauncherSettingsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.UploadResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.NoticeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ApiResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PerfectColorProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PromotionPagesResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RacingModeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendationsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ServerTimestampResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SettingsWithCountryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetLastModifiedResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetUploadResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.RequestParams;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.StoreResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TopNMakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.VendorListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BeautyFilmListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandCatalogResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.ProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.SkinCareListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku.SkuTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuCacheStrategies.GetSkuTreeByTypeDataHandler;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuCacheStrategies.SkuIdsCacheStrategy;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuCacheStrategies.SkuListCacheStrategy;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuCacheStrategies.SkuMetadataCacheStrategy;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuCacheStrategies.SkuSnapshot;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TemplateListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku.NetworkTaskResult;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuDownloader2.SkuQuery;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateApi;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

public final class NetworkCacheRequests {
   /**
    * Scheduler handed to buildSingle in fromRequest, so the network work behind these Singles runs
    * on it; it is assigned once in the static block below.
    */
   private static final io.reactivex.Scheduler scheduler;
   /**
    * Response callback that request() attaches to each builder it creates; it is a method
    * reference to checkResponse, assigned in the static block.
    */
   private static final RequestTask.ResponseCallback taskHelper;

   /**
    * Starts a builder for the given URL provider and converter, with checkResponse attached so
    * that bad replies get logged. Callers may chain more settings before passing the builder to
    * fromRequest; WarmUpRequest adds setRequestMethod this way. Nothing is sent here: the request
    * only runs once the builder's Single is built and subscribed.
    */
   public static <Result> RequestTask.Builder<Result> request(UrlParamsProvider requestInfo, ResponseConverter<Result> parser) {
      return (new RequestTask.Builder<>(requestInfo, parser)).setResponseCallback(taskHelper);
   }

   /**
    * Only public way in to the private SubscriptionIdsCacheRequest. It forces ALWAYS_NETWORK at
    * NORMAL priority on every call, so no cached ids are returned here. subscribeOn(computation)
    * runs the deferred setup in fromRequest on a computation thread, and observeOn(computation)
    * delivers the list there too, even though the network call itself uses the io scheduler.
    */
   public static io.reactivex.Single<ArrayList<String>> getSubscriptionIds() {
      return (new SubscriptionIdsCacheRequest()).setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).setPriority(NetworkTaskManager.TaskPriority.NORMAL).fetch().subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.schedulers.Schedulers.computation());
   }

   static {
      // Both finals are set here before any request class can use them; fromRequest reads
      // scheduler each time a deferred request is subscribed.
      scheduler = io.reactivex.schedulers.Schedulers.io();
      // Adapts checkResponse's (url, result) signature to RequestTask.ResponseCallback; the
      // callback only logs and returns nothing to the task.
      taskHelper = NetworkCacheRequests::checkResponse;
   }

   // Logs responses that are empty or whose status is not "ok".
   private static void checkResponse(String url, String result) {
      // Empty replies are reported and never handed to Gson, so the status check below only sees a
      // non-empty body.
      if(StringUtils.isEmpty(result)) {
         Log.error("RequestTask", "URL:" + url + ", failed with empty response");
      } else {
         // Only the status field is mapped through StatusResponse; Gson ignores every other key in
         // the body. A body that is not valid JSON makes Gson throw, and that exception leaves
         // this callback rather than being logged here.
         NetworkCacheRequests.StatusResponse response = GsonHelper.GSON.fromJson(result, NetworkCacheRequests.StatusResponse.class);
         // The comparison ignores case, so "OK" and "Ok" pass. A null parse result fails the
         // check. So does a missing status key, which leaves the constructor's value, and a JSON
         // null status, because "ok".equalsIgnoreCase(null) is false. Either way the only effect
         // is the log line; the task's result is not changed.
         if(response == null || !"ok".equalsIgnoreCase(response.status)) {
            Log.error("RequestTask", "URL:" + url + ", failed with wrong status. "  + result);
         }
      }
   }

   /**
    * Fetches the default templates for all through RequestBuilderHelper. The reply goes through
    * whatever cache strategy is set on this request, with TopNMakeupCollectionDataHandler.
    */
   public static class TopNMakeupCollectionRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<TopNMakeupCollectionResponse> {
      @Override
      public io.reactivex.Single<TopNMakeupCollectionResponse> fetch() {
         return this.cacheStrategy.apply(new DataHandlers.TopNMakeupCollectionDataHandler(), this.fromRequest(RequestBuilderHelper.getDefaultTemplatesByAll()));
      }
   }

   /**
    * Returns the network Single as is, so the cache strategy set on this request is never
    * consulted and setCacheStrategy has no effect on it.
    */
   public static final class TemplateRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<TemplateApi.TemplateResponse> {
      private final List<String> ids;

      @Override
      public io.reactivex.Single<TemplateApi.TemplateResponse> fetch() {
         return this.fromRequest(RequestBuilderHelper.getTemplates(this.ids));
      }

      /**
       * A null id list fails here with NullPointerException, at construction, rather than later
       * when fetch() runs.
       */
      public TemplateRequest(List<String> ids) {
         this.ids = Preconditions.checkNotNull(ids);
      }
   }

   /**
    * Sends key and locale through RequestBuilderHelper.postPayload and skips the cache strategy.
    * Neither value is checked for null.
    */
   public static class PostPayloadRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<ApiResponse> {
      private final String key;
      private final String locale;

      @Override
      public io.reactivex.Single<ApiResponse> fetch() {
         return this.fromRequest(RequestBuilderHelper.postPayload(this.key, this.locale));
      }

      public PostPayloadRequest(String key, String locale) {
         this.key = key;
         this.locale = locale;
      }
   }

   /**
    * Loads one brand's item detail. CacheMissPassThroughDataHandler is used, and the constructor
    * switches the strategy to ALWAYS_NETWORK.
    */
   public static class ItemDetailRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<BrandListResponse> {
      private final String brandId;

      @Override
      public io.reactivex.Single<BrandListResponse> fetch() {
         RequestTask.Builder<BrandListResponse> task = NetworkCacheRequests.request(ItemDetailRequests.itemDetailRequest(this.brandId), ItemDetailRequests.itemDetailResponseParser());
         // The strategy is read from the field when fetch() runs, so a setCacheStrategy call made
         // after construction replaces the ALWAYS_NETWORK default set below.
         return this.cacheStrategy.apply(new DataHandlers.CacheMissPassThroughDataHandler<>(), this.fromRequest(task));
      }

      public ItemDetailRequest(String brandId) {
         this.brandId = Preconditions.checkNotNull(brandId);
         // Set in the constructor so that a new instance goes to the network unless the caller
         // changes the strategy before fetch().
         this.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
      }
   }

   /**
    * Asks the server to switch from brandId to targetId. It is built the same way as
    * ItemDetailRequest: a pass-through handler and ALWAYS_NETWORK by default.
    */
   public static class BrandSwitchRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<BrandSwitchResponse> {
      private final String brandId;
      private final String targetId;

      @Override
      public io.reactivex.Single<BrandSwitchResponse> fetch() {
         RequestTask.Builder<BrandSwitchResponse> task = NetworkCacheRequests.request(BrandSwitchRequests.switchBrandRequest(this.brandId, this.targetId), BrandSwitchRequests.switchBrandResponseParser());
         return this.cacheStrategy.apply(new DataHandlers.CacheMissPassThroughDataHandler<>(), this.fromRequest(task));
      }

      public BrandSwitchRequest(String brandId, String targetId) {
         this.brandId = Preconditions.checkNotNull(brandId);
         this.targetId = Preconditions.checkNotNull(targetId);
         this.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
      }
   }

   /**
    * The request that is sent is getRankings(ids), while ProductDataHandler gets a URL built
    * separately from MakeupCollectionParams for the same ids.
    */
   public static class ShopItemsRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<MakeupCollectionResponse> {
      private final List<String> ids;

      @Override
      public io.reactivex.Single<MakeupCollectionResponse> fetch() {
         // This URL is never sent. It is only handed to ProductDataHandler, and it is built
         // eagerly each time fetch() runs.
         String url = MakeupCollectionParams.makeupCollectionRequest(this.ids).get().build();
         return this.cacheStrategy.apply(new DataHandlers.ProductDataHandler(url), this.fromRequest(RequestBuilderHelper.getRankings(this.ids)));
      }

      public ShopItemsRequest(List<String> ids) {
         this.ids = Preconditions.checkNotNull(ids);
      }
   }

   /**
    * Sends one mail through MailRequest. The result type is Object because that is what
    * mailConverter yields, and the pass-through handler keeps the strategy from substituting
    * stored data for it.
    */
   public static class MailCacheRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<Object> {
      private final String email;
      private final Collection<String> recipients;
      private final String subject;
      private final String body;

      @Override
      public io.reactivex.Single<Object> fetch() {
         RequestTask.Builder<Object> task = NetworkCacheRequests.request(MailRequest.mailRequest(this.email, this.recipients, this.subject, this.body), MailRequest.mailConverter());
         return this.cacheStrategy.apply(new DataHandlers.CacheMissPassThroughDataHandler<>(), this.fromRequest(task));
      }

      /**
       * All four fields are checked for null here, so a missing subject or body fails at
       * construction.
       */
      public MailCacheRequest(String email, Collection<String> recipients, String subject, String body) {
         this.email = Preconditions.checkNotNull(email);
         this.recipients = Preconditions.checkNotNull(recipients);
         this.subject = Preconditions.checkNotNull(subject);
         this.body = Preconditions.checkNotNull(body);
      }
   }

   /**
    * Mutable, builder-style request: mode and refresh can be changed between construction and
    * fetch(). skuSetIds, unlike most id collections in this file, is not checked for null.
    */
   public static final class SkuSetCacheRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<SkuSetResponse> {
      private final Collection<String> skuSetIds;
      private GetSkuSetList.Mode mode;
      private boolean refresh;

      @Override
      public io.reactivex.Single<SkuSetResponse> fetch() {
         // mode and refresh are read when fetch() builds the task, so the setters below must run
         // before fetch(); later calls only affect later fetches. NullFutureDataHandler handles
         // the reply under the current strategy.
         RequestTask.Builder<SkuSetResponse> task = NetworkCacheRequests.request(GetSkuSetList.getSkuSetListRequest(this.skuSetIds, this.refresh, this.mode), GetSkuSetList.skuSetResponseParser());
         return this.cacheStrategy.apply(new DataHandlers.NullFutureDataHandler<>(), this.fromRequest(task));
      }

      public SkuSetCacheRequest(Collection<String> skuSetIds) {
         // Mode starts at DEFAULT. refresh is left at its Java default of false until setRefresh()
         // is called.
         this.mode = GetSkuSetList.Mode.DEFAULT;
         this.skuSetIds = skuSetIds;
      }

      /**
       * One-way switch: nothing in this class sets refresh back to false, so a refreshed instance
       * stays refreshed.
       */
      public NetworkCacheRequests.SkuSetCacheRequest setRefresh() {
         this.refresh = true;
         return this;
      }

      public NetworkCacheRequests.SkuSetCacheRequest setMode(GetSkuSetList.Mode mode) {
         // A null mode falls back to DEFAULT instead of being stored, so mode is never null when
         // fetch() runs.
         if(mode == null) {
            this.mode = GetSkuSetList.Mode.DEFAULT;
         } else {
            this.mode = mode;
         }

         return this;
      }
   }

   /**
    * Fetches the last-modified list of SKU sets, handled by SkuSetIdListDataHandler under the
    * current strategy.
    */
   public static final class SkuSetIdListRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<SkuSetLastModifiedResponse> {
      @Override
      public io.reactivex.Single<SkuSetLastModifiedResponse> fetch() {
         RequestTask.Builder<SkuSetLastModifiedResponse> task = NetworkCacheRequests.request(SkuSetLastModifiedRequests.skuSetLastModifiedRequest(), SkuSetLastModifiedRequests.skuSetLastModifiedResponseParser());
         return this.cacheStrategy.apply(new DataHandlers.SkuSetIdListDataHandler(), this.fromRequest(task));
      }
   }

   /**
    * Private, so it is reachable only through getSubscriptionIds, which fixes its strategy and
    * priority.
    */
   private static class SubscriptionIdsCacheRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<ArrayList<String>> {
      @Override
      public io.reactivex.Single<ArrayList<String>> fetch() {
         RequestTask.Builder<GetSubscriptionIdsResponse> task = SubscriptionIdsRequest.getSubscriptionIds();
         // The network Single yields GetSubscriptionIdsResponse, while this request yields
         // ArrayList<String>. SubscriptionIdsDataHandler is what bridges the two types inside the
         // strategy.
         return this.cacheStrategy.apply(new DataHandlers.SubscriptionIdsDataHandler(), this.fromRequest(task));
      }
   }

   /**
    * Turns template guids for the current brand into CollageEntity objects. The network reply is a
    * TemplateListResponse; ProductListDataHandler, which also gets the ids, yields the list.
    */
   public static class CollageListRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<List<CollageEntity>> {
      private final List<String> ids;

      @Override
      public io.reactivex.Single<List<CollageEntity>> fetch() {
         // The brand id is read when fetch() runs, not when the request is constructed, so the
         // same instance can ask for different brands over time.
         String accId = ConsultationModeUnit.getBrandId();
         // The literal 5 is passed through String.valueOf because getGuidsForBrand takes that
         // argument as text.
         RequestTask.Builder<TemplateListResponse> task = RequestBuilderHelper.getGuidsForBrand(this.ids, accId, String.valueOf(5));
         return this.cacheStrategy.apply(new DataHandlers.ProductListDataHandler(this.ids), this.fromRequest(task));
      }

      public CollageListRequest(List<String> ids) {
         this.ids = Preconditions.checkNotNull(ids);
      }
   }

   /**
    * Sends the warm-up call. Its body is kept as a raw string by StringConverter and handled by
    * StringDataHandler.
    */
   public static class WarmUpRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<String> {
      @Override
      public io.reactivex.Single<String> fetch() {
         // GET is set explicitly on the builder that request() returned, before the builder
         // reaches fromRequest, which adds only priority and option.
         RequestTask.Builder<String> task = NetworkCacheRequests.request(WarmUpRequests.createRequest(), new ResponseConverter.StringConverter()).setRequestMethod(RequestTask.RequestMethod.GET);
         return this.cacheStrategy.apply(new DataHandlers.StringDataHandler(), this.fromRequest(task));
      }
   }

   /**
    * Fetches recommended products of one type. The reply passes through
    * ResponsePassThroughDataHandler. type is not checked for null.
    */
   public static class RecommendProductsRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<RecommendProductsResponse> {
      private final boolean refresh;
      private final String type;

      @Override
      public io.reactivex.Single<RecommendProductsResponse> fetch() {
         RequestTask.Builder<RecommendProductsResponse> task = NetworkCacheRequests.request(RecommendProductsRequests.createRequest(this.type, this.refresh), RecommendProductsRequests.createResponseHandler());
         return this.cacheStrategy.apply(new DataHandlers.ResponsePassThroughDataHandler(), this.fromRequest(task));
      }

      public RecommendProductsRequest(String type, boolean refresh) {
         this.type = type;
         this.refresh = refresh;
      }
   }

   /**
    * Loads one store by id through StoreRequests2, handled by ResponseCacheDataHandler under the
    * current strategy.
    */
   public static class StoreRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<StoreResponse> {
      private final String storeId;

      @Override
      public io.reactivex.Single<StoreResponse> fetch() {
         RequestTask.Builder<StoreResponse> task = NetworkCacheRequests.request(StoreRequests2.createRequest(this.storeId), StoreRequests2.createResponseHandler());
         return this.cacheStrategy.apply(new DataHandlers.ResponseCacheDataHandler(), this.fromRequest(task));
      }

      public StoreRequest(String storeId) {
         this.storeId = Preconditions.checkNotNull(storeId);
      }
   }

   /**
    * Sends brandId and payload through BrandPayloadRequest with a pass-through handler. Unlike
    * ItemDetailRequest, it keeps whatever strategy the request already has instead of forcing
    * ALWAYS_NETWORK.
    */
   public static class BrandPayloadCacheRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<BrandPayloadResponse> {
      private final String brandId;
      private final String payload;

      @Override
      public io.reactivex.Single<BrandPayloadResponse> fetch() {
         UrlParamsProvider request = BrandPayloadRequest.brandPayloadRequest(this.brandId, this.payload);
         RequestTask.Builder<BrandPayloadResponse> task = NetworkCacheRequests.request(request, BrandPayloadRequest.brandPayloadConverter());
         return this.cacheStrategy.apply(new DataHandlers.CacheMissPassThroughDataHandler<>(), this.fromRequest(task));
      }

      public BrandPayloadCacheRequest(String brandId, String payload) {
         this.brandId = Preconditions.checkNotNull(brandId);
         this.payload = Preconditions.checkNotNull(payload);
      }
   }

   /**
    * Asks the server for its current timestamp, handled by ServerTimestampDataHandler.
    */
   public static class ServerTimestampRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<ServerTimestampResponse> {
      @Override
      public io.reactivex.Single<ServerTimestampResponse> fetch() {
         RequestTask.Builder<ServerTimestampResponse> task = NetworkCacheRequests.request(ServerTimestampRequests.getTimestampRequest(), ServerTimestampRequests.getTimestampParser());
         return this.cacheStrategy.apply(new DataHandlers.ServerTimestampDataHandler(), this.fromRequest(task));
      }
   }

   /**
    * Uploads a file for recommendations. fileSize is taken from the caller and passed on as is,
    * not read from the file, and it is not checked.
    */
   public static class RecommendationsRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<RecommendationsResponse> {
      private final File file;
      private final long fileSize;

      @Override
      public io.reactivex.Single<RecommendationsResponse> fetch() {
         RequestTask.Builder<RecommendationsResponse> task = NetworkCacheRequests.request(UploadForAiBaRequests.createUploadRequest(this.file, this.fileSize), UploadForAiBaRequests.createResponseHandler());
         return this.cacheStrategy.apply(new DataHandlers.RecommendationsDataHandler(), this.fromRequest(task));
      }

      public RecommendationsRequest(File file, long fileSize) {
         this.file = Preconditions.checkNotNull(file);
         this.fileSize = fileSize;
      }
   }

   /**
    * Uploads one file for AI processing. It shares LookListDataHandler with FileUploadTask, since
    * both replies are UploadResponse.
    */
   public static class UploadForAiFileRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<UploadResponse> {
      private final File file;

      @Override
      public io.reactivex.Single<UploadResponse> fetch() {
         RequestTask.Builder<UploadResponse> task = NetworkCacheRequests.request(UploadForAiRequests.createUploadRequest(this.file), UploadForAiRequests.createUploadResponseHandler());
         return this.cacheStrategy.apply(new DataHandlers.LookListDataHandler(), this.fromRequest(task));
      }

      public UploadForAiFileRequest(File file) {
         this.file = Preconditions.checkNotNull(file);
      }
   }

   /**
    * Uploads a file through S3UploadRequests with optional public flag, bucket and key, handled by
    * LookListDataHandler.
    */
   public static class FileUploadTask extends NetworkCacheRequests.BaseNetworkCacheRequest<UploadResponse> {
      private final File file;
      private final boolean isPublic;
      private final String bucket;
      private final String key;

      @Override
      public io.reactivex.Single<UploadResponse> fetch() {
         RequestTask.Builder<UploadResponse> task = NetworkCacheRequests.request(S3UploadRequests.s3UploadRequest(this.file, this.isPublic, this.bucket, this.key), S3UploadRequests.s3UploadResponseParser());
         return this.cacheStrategy.apply(new DataHandlers.LookListDataHandler(), this.fromRequest(task));
      }

      /**
       * Short form: isPublic is false, and bucket and key are empty strings, which pass the null
       * checks in the full constructor.
       */
      public FileUploadTask(File file) {
         this(file, false, "", "");
      }

      public FileUploadTask(File file, boolean isPublic, String bucket, String key) {
         this.file = Preconditions.checkNotNull(file);
         this.isPublic = isPublic;
         this.bucket = Preconditions.checkNotNull(bucket);
         this.key = Preconditions.checkNotNull(key);
      }
   }

   /**
    * Activates a brand with a key for one device. All three values must be non-null, and the reply
    * is handled by BrandActivationDataHandler.
    */
   public static class BrandActivationRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<BrandActivationResponse> {
      private final String brandId;
      private final String activationKey;
      private final String deviceId;

      @Override
      public io.reactivex.Single<BrandActivationResponse> fetch() {
         RequestTask.Builder<BrandActivationResponse> task = NetworkCacheRequests.request(BrandActivationRequests.brandActivationRequest(this.brandId, this.activationKey, this.deviceId), BrandActivationRequests.brandActivationResponseParser());
         return this.cacheStrategy.apply(new DataHandlers.BrandActivationDataHandler(), this.fromRequest(task));
      }

      public BrandActivationRequest(String brandId, String activationKey, String deviceId) {
         this.brandId = Preconditions.checkNotNull(brandId);
         this.activationKey = Preconditions.checkNotNull(activationKey);
         this.deviceId = Preconditions.checkNotNull(deviceId);
      }
   }

   /**
    * Uploads a zip file into a bucket and folder under an upload key. It skips the cache strategy,
    * and none of the four values is checked for null.
    */
   public static class UploadZipFileRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<ApiResponse> {
      private final String uploadKey;
      private final File file;
      private final String bucket;
      private final String folder;

      @Override
      public io.reactivex.Single<ApiResponse> fetch() {
         return this.fromRequest(RequestBuilderHelper.uploadZipFile(this.uploadKey, this.file, this.bucket, this.folder));
      }

      public UploadZipFileRequest(String uploadKey, File file, String bucket, String folder) {
         this.uploadKey = uploadKey;
         this.file = file;
         this.bucket = bucket;
         this.folder = folder;
      }
   }

   /**
    * Reads the result for a payload key and locale. It has the same shape as PostPayloadRequest
    * but uses getPayloadResult, and it also bypasses the strategy.
    */
   public static class PayloadResultRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<ApiResponse> {
      private final String key;
      private final String locale;

      @Override
      public io.reactivex.Single<ApiResponse> fetch() {
         return this.fromRequest(RequestBuilderHelper.getPayloadResult(this.key, this.locale));
      }

      public PayloadResultRequest(String key, String locale) {
         this.key = key;
         this.locale = locale;
      }
   }

   /**
    * Fetches recommendations for the given ids, handled by RacingModeDataHandler. The ids are not
    * checked for null.
    */
   public static class NetworkCacheRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<RacingModeResponse> {
      private final Iterable<String> ids;

      @Override
      public io.reactivex.Single<RacingModeResponse> fetch() {
         RequestTask.Builder<RacingModeResponse> task = RequestBuilderHelper.getRecommendations(this.ids);
         return this.cacheStrategy.apply(new DataHandlers.RacingModeDataHandler(), this.fromRequest(task));
      }

      public NetworkCacheRequest(Iterable<String> ids) {
         this.ids = ids;
      }
   }

   /**
    * brandId and country go both into the request and into SkuDataHandler, so the handler sees the
    * same pair that was sent.
    */
   public static class BrandStoreSettingRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<BrandStoreSettingResponse> {
      private final String brandId;
      private final String country;

      @Override
      public io.reactivex.Single<BrandStoreSettingResponse> fetch() {
         RequestTask.Builder<BrandStoreSettingResponse> task = RequestBuilderHelper.getAdStrategy(this.brandId, this.country);
         return this.cacheStrategy.apply(new DataHandlers.SkuDataHandler(this.brandId, this.country), this.fromRequest(task));
      }

      public BrandStoreSettingRequest(String brandId, String country) {
         this.brandId = Preconditions.checkNotNull(brandId);
         this.country = Preconditions.checkNotNull(country);
      }
   }

   /**
    * Fetches SKU configs by guid. The reply arrives as NetworkTaskResult and comes out as
    * SkuSnapshot through SkuIdsCacheStrategy, which is passed in the data handler's place.
    */
   public static class SkuSnapshotRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<SkuSnapshot> {
      private final Collection<String> skuIds;
      private final SkuQuery query;

      @Override
      public io.reactivex.Single<SkuSnapshot> fetch() {
         RequestTask.Builder<NetworkTaskResult> task = RequestBuilderHelper.getSkuConfigByGuids(this.skuIds, this.query);
         return this.cacheStrategy.apply(new SkuIdsCacheStrategy(this.skuIds, this.query), this.fromRequest(task));
      }

      public SkuSnapshotRequest(SkuQuery query) {
         // query.guids is read before query itself is checked, so a null query fails on that field
         // access, while a null guids collection fails this first check.
         this.skuIds = Preconditions.checkNotNull(query.guids);
         this.query = Preconditions.checkNotNull(query);
      }
   }

   public static final class SkuMetadataRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<Collection<SkuMetadata>> {
      private final SkuQuery query;
      private final Collection<SkuTreeResponse.SkuCacheEntry> cacheEntries;

      @Override
      public io.reactivex.Single<Collection<SkuMetadata>> fetch() {
         RequestTask.Builder<NetworkTaskResult> task = RequestBuilderHelper.getSkuConfig(this.query);
         // The handler is chosen here. With non-empty cacheEntries, SkuMetadataCacheStrategy works
         // from those entries plus the query; with an empty collection, SkuListCacheStrategy works
         // from the query alone. The same getSkuConfig task is sent in both cases.
         return this.cacheStrategy.apply(CollectionUtils.isEmpty(this.cacheEntries)?new SkuListCacheStrategy(this.query):new SkuMetadataCacheStrategy(this.cacheEntries, this.query), this.fromRequest(task));
      }

      public SkuMetadataRequest(SkuQuery query) {
         // Passes null cacheEntries; the field is not checked, so null reaches the emptiness test
         // in fetch().
         this(query, null);
      }

      public SkuMetadataRequest(SkuQuery query, Collection<SkuTreeResponse.SkuCacheEntry> cacheEntries) {
         this.query = Preconditions.checkNotNull(query);
         this.cacheEntries = cacheEntries;
      }
   }

   public static class SkuTreeRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<SkuTreeResponse> {
      private final String type;
      private final SkuQuery query;

      @Override
      public io.reactivex.Single<SkuTreeResponse> fetch() {
         RequestTask.Builder<SkuTreeResponse> task = RequestBuilderHelper.getSkuConfigByType(this.type, this.query);
         // query.queryType is passed separately even though the whole query is passed as well; the
         // handler also gets the type string.
         return this.cacheStrategy.apply(new GetSkuTreeByTypeDataHandler(this.query.queryType, this.type, this.query), this.fromRequest(task));
      }

      public SkuTreeRequest(String type, SkuQuery query) {
         this.type = Preconditions.checkNotNull(type);
         this.query = Preconditions.checkNotNull(query);
      }
   }

   /**
    * Fetches booth info into a VendorListResponse, handled by SkuBrandOrderDataHandler.
    */
   public static class VendorListRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<VendorListResponse> {
      @Override
      public io.reactivex.Single<VendorListResponse> fetch() {
         RequestTask.Builder<VendorListResponse> task = RequestBuilderHelper.getBoothInfo();
         return this.cacheStrategy.apply(new DataHandlers.SkuBrandOrderDataHandler(), this.fromRequest(task));
      }
   }

   /** The brand order of VendorListRequest, into the same cache, at the version the status reports. */
   public static class SkuBrandOrderRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<VendorListResponse> {
      /**
       * Only SkuBrandOrderVersionDataHandler uses the version; the task sent is the same
       * getBoothInfo call that VendorListRequest makes.
       */
      private final long version;

      @Override
      public io.reactivex.Single<VendorListResponse> fetch() {
         RequestTask.Builder<VendorListResponse> task = RequestBuilderHelper.getBoothInfo();
         return this.cacheStrategy.apply(new DataHandlers.SkuBrandOrderVersionDataHandler(this.version), this.fromRequest(task));
      }

      public SkuBrandOrderRequest(long version) {
         this.version = version;
      }
   }

   /**
    * contestType shapes only the request that is sent, while AccountMakeupDataHandler receives
    * just the ids. Both values must be non-null.
    */
   public static class ContestListRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<ContestListResponse> {
      private final List<String> ids;
      private final RequestBuilderHelper.ContestType contestType;

      @Override
      public io.reactivex.Single<ContestListResponse> fetch() {
         RequestTask.Builder<ContestListResponse> task = RequestBuilderHelper.getContestInfo(this.ids, this.contestType);
         return this.cacheStrategy.apply(new DataHandlers.AccountMakeupDataHandler(this.ids), this.fromRequest(task));
      }

      public ContestListRequest(List<String> ids, RequestBuilderHelper.ContestType contestType) {
         this.ids = Preconditions.checkNotNull(ids);
         this.contestType = Preconditions.checkNotNull(contestType);
      }
   }

   /**
    * Fetches results into a PerfectColorProductsResponse, handled by
    * PerfectColorProductsDataHandler.
    */
   public static class PerfectColorProductsRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<PerfectColorProductsResponse> {
      @Override
      public io.reactivex.Single<PerfectColorProductsResponse> fetch() {
         RequestTask.Builder<PerfectColorProductsResponse> task = RequestBuilderHelper.getResults();
         return this.cacheStrategy.apply(new DataHandlers.PerfectColorProductsDataHandler(), this.fromRequest(task));
      }
   }

   /**
    * Sends the product ids of the given refs and hands the full refs to
    * SkincareProductDataHandler.
    */
   public static class ProductsRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<ProductsResponse> {
      private final Collection<BrandCatalogResponse.ProductRef> productRefs;

      @Override
      public io.reactivex.Single<ProductsResponse> fetch() {
         // Collections2.transform returns a lazy view, so productIdOf runs each time the view is
         // iterated, and a null ref fails only then, not at construction. A null productRefs
         // collection makes transform throw at fetch().
         RequestTask.Builder<ProductsResponse> task = RequestBuilderHelper.getTaskStatuses(Collections2.transform(this.productRefs, productRef -> productIdOf(productRef)));
         return this.cacheStrategy.apply(new DataHandlers.SkincareProductDataHandler(this.productRefs), this.fromRequest(task));
      }

      public ProductsRequest(Collection<BrandCatalogResponse.ProductRef> productRefs) {
         this.productRefs = productRefs;
      }

      /**
       * The explicit check turns a null element in the view into NullPointerException before
       * getProductId is called.
       */
      private static String productIdOf(BrandCatalogResponse.ProductRef productRef) {
         Preconditions.checkNotNull(productRef);
         return productRef.getProductId();
      }
   }

   /**
    * Works like ProductsRequest but for brands: it sends brand ids taken lazily from the catalogs
    * and hands the catalogs to SkincareBrandDataHandler.
    */
   public static class BrandsRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<BrandsResponse> {
      private final Collection<BrandCatalogResponse.BrandCatalog> brandCatalogs;

      @Override
      public io.reactivex.Single<BrandsResponse> fetch() {
         RequestTask.Builder<BrandsResponse> task = RequestBuilderHelper.getTaskDetailsByIds(Collections2.transform(this.brandCatalogs, brandCatalog -> brandIdOf(brandCatalog)));
         return this.cacheStrategy.apply(new DataHandlers.SkincareBrandDataHandler(this.brandCatalogs), this.fromRequest(task));
      }

      public BrandsRequest(Collection<BrandCatalogResponse.BrandCatalog> brandCatalogs) {
         this.brandCatalogs = brandCatalogs;
      }

      private static String brandIdOf(BrandCatalogResponse.BrandCatalog brandCatalog) {
         Preconditions.checkNotNull(brandCatalog);
         return brandCatalog.getBrandId();
      }
   }

   /**
    * Fetches the brand catalog list, handled by SkincareDataListDataHandler.
    */
   public static class BrandCatalogRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<BrandCatalogResponse> {
      @Override
      public io.reactivex.Single<BrandCatalogResponse> fetch() {
         RequestTask.Builder<BrandCatalogResponse> task = RequestBuilderHelper.getTaskDetails();
         return this.cacheStrategy.apply(new DataHandlers.SkincareDataListDataHandler(), this.fromRequest(task));
      }
   }

   /**
    * Fetches the skin care list, handled by SkincareStatusDataHandler.
    */
   public static class SkinCareListRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<SkinCareListResponse> {
      @Override
      public io.reactivex.Single<SkinCareListResponse> fetch() {
         RequestTask.Builder<SkinCareListResponse> task = RequestBuilderHelper.getTaskList();
         return this.cacheStrategy.apply(new DataHandlers.SkincareStatusDataHandler(), this.fromRequest(task));
      }
   }

   /**
    * The network reply is PromotionPagesResponse, but the request yields its nested
    * PromotionPages. PromotionPageDataHandler, which also gets the ids, makes that step.
    */
   public static class PromotionPageRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<PromotionPagesResponse.PromotionPages> {
      private final Collection<String> ids;

      @Override
      public io.reactivex.Single<PromotionPagesResponse.PromotionPages> fetch() {
         RequestTask.Builder<PromotionPagesResponse> task = RequestBuilderHelper.getIdsDetails(this.ids);
         return this.cacheStrategy.apply(new DataHandlers.PromotionPageDataHandler(this.ids), this.fromRequest(task));
      }

      public PromotionPageRequest(Collection<String> ids) {
         this.ids = Preconditions.checkNotNull(ids);
      }
   }

   /**
    * Neither field is checked in the constructor. adUnitType is dereferenced by getType() in
    * fetch(), so a null type fails there. cacheKey goes only to BannerDataHandler.
    */
   public static class BannerRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<BannerResponse> {
      private final BannerUtils.BannerAdUnitType adUnitType;
      private final String cacheKey;

      @Override
      public io.reactivex.Single<BannerResponse> fetch() {
         RequestTask.Builder<BannerResponse> task = BannerRequests.bannerRequest(this.adUnitType);
         return this.cacheStrategy.apply(new DataHandlers.BannerDataHandler(this.adUnitType.getType(), this.cacheKey), this.fromRequest(task));
      }

      public BannerRequest(BannerUtils.BannerAdUnitType adUnitType, String cacheKey) {
         this.adUnitType = adUnitType;
         this.cacheKey = cacheKey;
      }
   }

   /**
    * Fetches a makeup collection of one type. The fetchAll and fetchCached flags shape the
    * request, and ProfileDataHandler receives the preferences.
    */
   public static final class ContentByTypeRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<MakeupCollectionResponse> {
      private final boolean fetchAll;
      private final AppPreferences preferences;
      private final String type;
      private final boolean fetchCached;

      @Override
      public io.reactivex.Single<MakeupCollectionResponse> fetch() {
         RequestTask.Builder<MakeupCollectionResponse> task = RequestBuilderHelper.getMakeupCollection(this.type, this.fetchAll, this.fetchCached);
         return this.cacheStrategy.apply(new DataHandlers.ProfileDataHandler(this.preferences), this.fromRequest(task));
      }

      public ContentByTypeRequest(AppPreferences preferences, boolean fetchCached) {
         // Short form: type is "look" and fetchAll is false, while fetchCached comes from the
         // caller.
         this(preferences, "look", false, fetchCached);
      }

      public ContentByTypeRequest(AppPreferences preferences, String type, boolean fetchAll, boolean fetchCached) {
         this.preferences = Preconditions.checkNotNull(preferences);
         this.type = Preconditions.checkNotNull(type);
         this.fetchAll = fetchAll;
         this.fetchCached = fetchCached;
      }
   }

   /**
    * Fetches language settings into ButtonPostIdsResponse. ConfigDataHandler receives the
    * preferences so it can use them with the reply.
    */
   public static final class LanguageSettingsRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<ButtonPostIdsResponse> {
      private final AppPreferences preferences;

      @Override
      public io.reactivex.Single<ButtonPostIdsResponse> fetch() {
         RequestTask.Builder<ButtonPostIdsResponse> task = RequestBuilderHelper.getLanguageSettings();
         return this.cacheStrategy.apply(new DataHandlers.ConfigDataHandler(this.preferences), this.fromRequest(task));
      }

      public LanguageSettingsRequest(AppPreferences preferences) {
         this.preferences = Preconditions.checkNotNull(preferences);
      }
   }

   /**
    * Fetches country-dependent settings, handled by UserDataHandler with the preferences.
    */
   public static final class SettingsWithCountryRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<SettingsWithCountryResponse> {
      private final AppPreferences preferences;

      @Override
      public io.reactivex.Single<SettingsWithCountryResponse> fetch() {
         RequestTask.Builder<SettingsWithCountryResponse> task = RequestBuilderHelper.getSettingsWithCountry();
         return this.cacheStrategy.apply(new DataHandlers.UserDataHandler(this.preferences), this.fromRequest(task));
      }

      public SettingsWithCountryRequest(AppPreferences preferences) {
         this.preferences = Preconditions.checkNotNull(preferences);
      }
   }

   /**
    * Loads one page of films for a long id. The reply is a BeautyFilmListResponse, and
    * FilmListDataHandler, given the category, id, page and page size, yields the films.
    */
   public static final class FilmPageRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<Collection<BeautyTipFilm>> {
      private final CategoryResponse category;
      private final long id;
      private final int page;
      private final int pageSize;

      @Override
      public io.reactivex.Single<Collection<BeautyTipFilm>> fetch() {
         RequestTask.Builder<BeautyFilmListResponse> task = RequestBuilderHelper.getItemPageByLong(this.id, this.page, this.pageSize);
         return this.cacheStrategy.apply(new DataHandlers.FilmListDataHandler(this.category, this.id, this.page, this.pageSize), this.fromRequest(task));
      }

      /**
       * Only category is checked. id, page and pageSize are stored as given, with no range check,
       * so zero or negative values reach the request unchanged.
       */
      public FilmPageRequest(CategoryResponse category, long id, int page, int pageSize) {
         this.category = Preconditions.checkNotNull(category);
         this.id = id;
         this.page = page;
         this.pageSize = pageSize;
      }
   }

   /**
    * page and pageSize shape the request, and category goes only to BeautyCategoryListDataHandler.
    * Neither number is validated.
    */
   public static final class CategoryFilmsRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<CategoryListResponse> {
      private final CategoryResponse category;
      private final int page;
      private final int pageSize;

      @Override
      public io.reactivex.Single<CategoryListResponse> fetch() {
         RequestTask.Builder<CategoryListResponse> task = RequestBuilderHelper.getItemPage(this.page, this.pageSize);
         return this.cacheStrategy.apply(new DataHandlers.BeautyCategoryListDataHandler(this.category), this.fromRequest(task));
      }

      public CategoryFilmsRequest(CategoryResponse category, int page, int pageSize) {
         this.category = Preconditions.checkNotNull(category);
         this.page = page;
         this.pageSize = pageSize;
      }
   }

   /**
    * Fetches feed items by id, with FeedDataHandler holding the preferences. Refresh is on unless
    * the caller turns it off.
    */
   public static final class FeedRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<GetLauncherFeedResponse> {
      private final List<String> ids;
      private final AppPreferences preferences;
      private boolean refresh;

      @Override
      public io.reactivex.Single<GetLauncherFeedResponse> fetch() {
         // refresh is read here, so setRefresh must run before fetch() to take effect.
         RequestTask.Builder<GetLauncherFeedResponse> task = RequestBuilderHelper.getFeed(this.ids, this.refresh);
         return this.cacheStrategy.apply(new DataHandlers.FeedDataHandler(this.preferences), this.fromRequest(task));
      }

      public FeedRequest(List<String> ids, AppPreferences preferences) {
         // Refresh starts as true, unlike SkuSetCacheRequest; callers opt out with
         // setRefresh(false).
         this.refresh = true;
         this.ids = Preconditions.checkNotNull(ids);
         this.preferences = Preconditions.checkNotNull(preferences);
      }

      public NetworkCacheRequests.FeedRequest setRefresh(boolean refresh) {
         this.refresh = refresh;
         return this;
      }
   }

   /**
    * Fetches the launcher feed. GetLauncherFeedResponse comes out as List<String> through
    * LauncherFeedDataHandler.
    */
   public static final class LauncherFeedRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<List<String>> {
      @Override
      public io.reactivex.Single<List<String>> fetch() {
         RequestTask.Builder<GetLauncherFeedResponse> task = RequestBuilderHelper.getLauncherFeed();
         return this.cacheStrategy.apply(new DataHandlers.LauncherFeedDataHandler(), this.fromRequest(task));
      }
   }

   public static final class LauncherMessagesRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<CustomerResponseParser> {
      /**
       * userId goes only to CustomerStatusDataHandler. getLauncherMessages takes no arguments, so
       * the request sent is the same for any user id.
       */
      private final long userId;

      @Override
      public io.reactivex.Single<CustomerResponseParser> fetch() {
         RequestTask.Builder<CustomerResponseParser> task = RequestBuilderHelper.getLauncherMessages();
         return this.cacheStrategy.apply(new DataHandlers.CustomerStatusDataHandler(this.userId), this.fromRequest(task));
      }

      public LauncherMessagesRequest(long userId) {
         this.userId = userId;
      }
   }

   /**
    * As with LauncherMessagesRequest, userId reaches only LuxuryStatusDataHandler, and the
    * launcher settings call itself takes no user argument.
    */
   public static final class LauncherSettingsRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<LauncherSettingsResponse> {
      private final long userId;

      @Override
      public io.reactivex.Single<LauncherSettingsResponse> fetch() {
         RequestTask.Builder<LauncherSettingsResponse> task = RequestBuilderHelper.getLauncherSettings();
         return this.cacheStrategy.apply(new DataHandlers.LuxuryStatusDataHandler(this.userId), this.fromRequest(task));
      }

      public LauncherSettingsRequest(long userId) {
         this.userId = userId;
      }
   }

   /** The launcher's cards in the order the launcher settings list them; fails when they list none. */
   public static final class LauncherCardOrderRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<List<String>> {
      @Override
      public io.reactivex.Single<List<String>> fetch() {
         // Skips the cache strategy and maps the settings reply straight to its card order. An
         // exception thrown inside map reaches subscribers as the Single's error.
         return this.fromRequest(RequestBuilderHelper.getLauncherSettings()).map(response -> {
            List<String> cards = response.getCardOrder();
            // Only a null card order fails; an empty list is returned as is.
            if (cards == null) {
               throw new java.util.NoSuchElementException("no card order");
            }
            return cards;
         });
      }
   }

   /** Sends a SKU set made on the console (its JSON) for the console environment. */
   public static final class UploadSkuSet extends NetworkCacheRequests.BaseNetworkCacheRequest<SkuSetUploadResponse> {
      /**
       * skuSet and env are stored unchecked and sent as the "skuSet" and "env" parameters.
       */
      private final String skuSet;
      private final String env;

      @Override
      public io.reactivex.Single<SkuSetUploadResponse> fetch() {
         // The URL provider is an inline lambda. Its parameters are assembled each time the
         // provider is asked for them. Common parameters are added before skuSet and env.
         return this.fromRequest(NetworkCacheRequests.request(() -> {
            RequestParams params = new RequestParams(YMKNetworkAPI.getSkuSetUploadUrl());
            YMKNetworkAPI.addCommonParams(params);
            params.put("skuSet", this.skuSet);
            params.put("env", this.env);
            return params;
         }, content -> {
            // SkuSetUploadResponse's constructor may throw checked exceptions, and the converter
            // lambda cannot. ExceptionUtils.propagate rethrows them so they reach the task.
            try {
               return new SkuSetUploadResponse(content);
            } catch (Exception e) {
               throw ExceptionUtils.propagate(e);
            }
         }));
      }

      public UploadSkuSet(String skuSet, String env) {
         this.skuSet = skuSet;
         this.env = env;
      }
   }

   /**
    * Fetches customer data for the ids. The URL built from CustomerParams goes to
    * ProductInfoDataHandler, while getCustomers(ids) is what is sent. ids is not checked.
    */
   public static final class ProductInfoRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<CustomerResponseParser> {
      private final Collection<String> ids;

      @Override
      public io.reactivex.Single<CustomerResponseParser> fetch() {
         // Built eagerly on each fetch() only to hand its URL string to the handler; this object
         // is not the request that goes out.
         UrlParams urlParams = CustomerParams.customerParams(this.ids).get();
         RequestTask.Builder<CustomerResponseParser> task = RequestBuilderHelper.getCustomers(this.ids);
         return this.cacheStrategy.apply(new DataHandlers.ProductInfoDataHandler(urlParams.build()), this.fromRequest(task));
      }

      public ProductInfoRequest(Collection<String> ids) {
         this.ids = ids;
      }
   }

   /**
    * Fetches the country config as a BuiltInColorResponse, handled by BuiltInColorDataHandler.
    */
   public static final class CountryConfigRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<BuiltInColorResponse> {
      @Override
      public io.reactivex.Single<BuiltInColorResponse> fetch() {
         RequestTask.Builder<BuiltInColorResponse> task = RequestBuilderHelper.getCountryConfig();
         return this.cacheStrategy.apply(new DataHandlers.BuiltInColorDataHandler(), this.fromRequest(task));
      }
   }

   /**
    * Fetches one page of makeup items for an id in a given order; order must be non-null, while
    * id, page and pageSize are unchecked.
    */
   public static class MakeupItemListRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<MakeupItemListResponse> {
      private final long id;
      private final int page;
      private final int pageSize;
      private final GetMakeupItemList.Order order;

      @Override
      public io.reactivex.Single<MakeupItemListResponse> fetch() {
         RequestTask.Builder<MakeupItemListResponse> task = RequestBuilderHelper.getMakeupItemList(this.id, this.page, this.pageSize, this.order);
         // Unlike ShopItemsRequest, the handler's URL is read from the same task that will be
         // sent, so the handler and the request agree on the URL by construction.
         String url = task.getUrlProvider().get().build();
         return this.cacheStrategy.apply(new DataHandlers.MakeupItemListDataHandler(url), this.fromRequest(task));
      }

      public MakeupItemListRequest(long id, int page, int pageSize, GetMakeupItemList.Order order) {
         this.id = id;
         this.page = page;
         this.pageSize = pageSize;
         this.order = Preconditions.checkNotNull(order);
      }
   }

   /**
    * Fetches result pages for the ids, with the ids passed again to ResultPagesDataHandler. ids is
    * not checked.
    */
   public static final class ResultPagesRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<GetResultPagesResponse> {
      private final Collection<String> ids;

      @Override
      public io.reactivex.Single<GetResultPagesResponse> fetch() {
         RequestTask.Builder<GetResultPagesResponse> task = RequestBuilderHelper.getResultPages(this.ids);
         return this.cacheStrategy.apply(new DataHandlers.ResultPagesDataHandler(this.ids), this.fromRequest(task));
      }

      public ResultPagesRequest(Collection<String> ids) {
         this.ids = ids;
      }
   }

   public static class OrdersSinceRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<NoticeResponse> {
      private final Date since;
      private final int page;
      /**
       * Not final, but it is set only in the constructor and this class has no setter.
       */
      private int pageSize;

      @Override
      public io.reactivex.Single<NoticeResponse> fetch() {
         // since, page and pageSize feed both the handler's URL from NoticeRequests and the
         // getOrdersSince task that is sent, so the two describe the same page.
         UrlParams urlParams = NoticeRequests.noticeParams(this.since, this.page, this.pageSize).get();
         return this.cacheStrategy.apply(new DataHandlers.NoticeDataHandler(urlParams.build()), this.fromRequest(RequestBuilderHelper.getOrdersSince(this.since, this.page, this.pageSize)));
      }

      public OrdersSinceRequest(Date since, int page) {
         // Every instance asks for pages of 15 items; since and page are stored unchecked.
         this.pageSize = 15;
         this.since = since;
         this.page = page;
      }
   }

   public static class MetadataFetchSingle extends NetworkCacheRequests.BaseNetworkCacheRequest<List<MakeupItemMetadata>> {
      private final boolean includeSkus;
      private final Collection<String> ids;
      private final boolean includeTags;

      @Override
      public io.reactivex.Single<List<MakeupItemMetadata>> fetch() {
         // The true flag and Relation.NONE are fixed, so only includeSkus and includeTags vary
         // between calls. The ids go to MakeupItemMetadataDataHandler as well.
         return this.cacheStrategy.apply(new DataHandlers.MakeupItemMetadataDataHandler(this.ids), this.fromRequest(RequestBuilderHelper.getMakeupItemsByGuids(this.ids, true, GetMakeupItemByGuids.Relation.NONE, this.includeSkus, this.includeTags)));
      }

      /**
       * includeSkus and includeTags both default to false; the two-argument form below sets
       * includeSkus only.
       */
      public MetadataFetchSingle(Collection<String> ids) {
         this(ids, false, false);
      }

      public MetadataFetchSingle(Collection<String> ids, boolean includeSkus) {
         this(ids, includeSkus, false);
      }

      public MetadataFetchSingle(Collection<String> ids, boolean includeSkus, boolean includeTags) {
         this.ids = Preconditions.checkNotNull(ids);
         this.includeSkus = includeSkus;
         this.includeTags = includeTags;
      }
   }

   public static class MakeupTreeItemsRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<List<MakeupItemMetadata>> {
      private final List<MakeupItemTreeManager.TreeItem> items;

      @Override
      public io.reactivex.Single<List<MakeupItemMetadata>> fetch() {
         // Raw Guava Function, so apply takes Object and casts to TreeItem. The result is a lazy
         // view of ids, evaluated when getItemsByIds iterates it, and a list element of another
         // type would fail there with ClassCastException.
         Collection ids = Collections2.transform(this.items, new Function() {
            public Long toId(MakeupItemTreeManager.TreeItem item) {
               return item.id;
            }

            @Override
            public Object apply(Object input) {
               return this.toId((MakeupItemTreeManager.TreeItem)input);
            }
         });
         // The request carries only the ids, while MakeupTreeItemsDataHandler receives the full
         // items. items is not checked for null.
         return this.cacheStrategy.apply(new DataHandlers.MakeupTreeItemsDataHandler(this.items), this.fromRequest(RequestBuilderHelper.getItemsByIds(ids)));
      }

      public MakeupTreeItemsRequest(List<MakeupItemTreeManager.TreeItem> items) {
         this.items = items;
      }
   }

   public static class MakeupCategoriesRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<List<MakeupCategory>> {
      private final List<MakeupItemTreeManager.CategoryItem> items;

      @Override
      public io.reactivex.Single<List<MakeupCategory>> fetch() {
         // Same raw Function pattern as MakeupTreeItemsRequest, here mapping CategoryItem to its
         // id for getCategories.
         Collection ids = Collections2.transform(this.items, new Function() {
            public Long toId(MakeupItemTreeManager.CategoryItem item) {
               return item.id;
            }

            @Override
            public Object apply(Object input) {
               return this.toId((MakeupItemTreeManager.CategoryItem)input);
            }
         });
         return this.cacheStrategy.apply(new DataHandlers.MakeupCategoryDataHandler(this.items), this.fromRequest(RequestBuilderHelper.getCategories(ids)));
      }

      public MakeupCategoriesRequest(List<MakeupItemTreeManager.CategoryItem> items) {
         this.items = items;
      }
   }

   /**
    * Same request as DownloadItemRequest, but fetch() applies ALWAYS_NETWORK directly, so a
    * strategy set with setCacheStrategy is ignored.
    */
   public static class AlwaysNetworkDownloadItemRequest extends DownloadItemRequest {
      public AlwaysNetworkDownloadItemRequest(List<String> names) {
         super(names);
      }

      @Override
      public io.reactivex.Single<DownloadItemResponse> fetch() {
         // The handler's URL is built from NamesParams for the same names that getItemsByNames
         // sends.
         UrlParams urlParams = NamesParams.namesParams(this.names).get();
         RequestTask.Builder<DownloadItemResponse> task = RequestBuilderHelper.getItemsByNames((Collection)this.names);
         return CacheStrategies.Strategy.ALWAYS_NETWORK.apply(new DataHandlers.DownloadItemDataHandler(urlParams.build()), this.fromRequest(task));
      }
   }

   /**
    * Downloads items by name under the request's own strategy. The reply goes through
    * DownloadItemDataHandler with a URL built from the names.
    */
   public static class DownloadItemRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<DownloadItemResponse> {
      /**
       * Protected so AlwaysNetworkDownloadItemRequest can rebuild the same request. The list is
       * not checked for null.
       */
      protected final List<String> names;

      @Override
      public io.reactivex.Single<DownloadItemResponse> fetch() {
         UrlParams urlParams = NamesParams.namesParams(this.names).get();
         // The raw Collection cast fits getItemsByNames's parameter type; the list itself is
         // passed as is.
         RequestTask.Builder<DownloadItemResponse> task = RequestBuilderHelper.getItemsByNames((Collection)this.names);
         return this.cacheStrategy.apply(new DataHandlers.DownloadItemDataHandler(urlParams.build()), this.fromRequest(task));
      }

      public DownloadItemRequest(List<String> names) {
         this.names = names;
      }
   }

   /**
    * Fetches a brand's makeup tree. brandCode, brandId and displayType all go into the request,
    * and displayType also goes to TreeDataHandler. None is checked for null.
    */
   public static class BrandMakeupItemsRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<GetTreeResponse> {
      private final String brandCode;
      private final long brandId;
      private final MakeupItemTreeManager.DisplayMakeupType displayType;

      @Override
      public io.reactivex.Single<GetTreeResponse> fetch() {
         RequestTask.Builder<GetTreeResponse> task = RequestBuilderHelper.getBrandMakeupItems(this.brandCode, this.brandId, this.displayType);
         return this.cacheStrategy.apply(new DataHandlers.TreeDataHandler(this.displayType), this.fromRequest(task));
      }

      public BrandMakeupItemsRequest(String brandCode, long brandId, MakeupItemTreeManager.DisplayMakeupType displayType) {
         this.brandCode = brandCode;
         this.brandId = brandId;
         this.displayType = displayType;
      }
   }

   /**
    * Builds the config request, whose reply is a CategoryResponse handled by StatusDataHandler.
    */
   public static class CategoryListRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<CategoryResponse> {
      @Override
      public io.reactivex.Single<CategoryResponse> fetch() {
         RequestTask.Builder<CategoryResponse> task = RequestBuilderHelper.buildConfigRequest();
         return this.cacheStrategy.apply(new DataHandlers.StatusDataHandler(), this.fromRequest(task));
      }
   }

   /**
    * Gson model read only by checkResponse; it maps just the status key.
    */
   @JsonModel
   private static final class StatusResponse {
      private final String status;

      /**
       * Gson can use this no-argument constructor, so the field starts at the empty string and a
       * body without a status key still yields a non-null value.
       */
      private StatusResponse() {
         this.status = "";
      }
   }

   /**
    * Base of the request classes here. priority, requestOption and cacheStrategy are not declared
    * here, so they come from CacheableRequest; fromRequest reads the first two, and fetch() in
    * subclasses reads the third.
    */
   public abstract static class BaseNetworkCacheRequest<T> extends CacheableRequest<T> {
      // Defers running the request until subscription, applying this request's priority and optional setting first.
      final <NetworkResponse> io.reactivex.Single<NetworkResponse> fromRequest(final RequestTask.Builder<NetworkResponse> request) {
         // Single.defer builds a new source on each subscription. Priority and request option are
         // therefore read at subscribe time, so setting them after fetch() but before subscribe
         // still takes effect, and resubscribing sends the request again.
         return io.reactivex.Single.defer(new Callable<io.reactivex.SingleSource<? extends NetworkResponse>>() {
            // Changes the builder passed in, so one builder subscribed twice is reconfigured in
            // place each time.
            public io.reactivex.SingleSource<? extends NetworkResponse> prepareRequest() throws Exception {
               request.setPriority(BaseNetworkCacheRequest.this.priority);
               // With no request option set, the builder keeps its own; a null is never passed to
               // setRequestOption.
               if(BaseNetworkCacheRequest.this.requestOption != null) {
                  request.setRequestOption(BaseNetworkCacheRequest.this.requestOption);
               }

               // The task runs on the app-wide NetworkTaskManager from NetworkTaskManagerProvider,
               // using the shared io scheduler from the static block.
               return request.buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), NetworkCacheRequests.scheduler);
            }

            @Override
            public io.reactivex.SingleSource<? extends NetworkResponse> call() throws Exception {
               return this.prepareRequest();
            }
         });
      }
   }

   /** The server's status of the given SKUs: the SKUs by their ids (the GetSkus reply), in the current language. */
   public static final class SkuStatusRequest extends NetworkCacheRequests.BaseNetworkCacheRequest<NetworkTaskResult> {
      /**
       * Must be non-null; the same collection is used both as the query's guids and as the direct
       * argument to getSkuConfigByGuids.
       */
      private final Collection<String> skuIds;

      @Override
      public io.reactivex.Single<NetworkTaskResult> fetch() {
         // The current language is read when fetch() runs, not at construction or subscription, so
         // a language change between fetch() and subscribe is not picked up.
         SkuQuery query = new SkuQuery.Builder().guids(this.skuIds).language(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs.getCurrentLanguage()).build();
         // No cache strategy is applied, so every subscription goes to the network.
         return this.fromRequest(RequestBuilderHelper.getSkuConfigByGuids(this.skuIds, query));
      }

      public SkuStatusRequest(Collection<String> skuIds) {
         this.skuIds = Preconditions.checkNotNull(skuIds);
      }
   }
}
