/*
 * Drives the SKU-related network refreshes: a category-list response feeds badge state, the
 * generic SKU download, vendor and brand-order loading, banners, customer logos and a one-time
 * extras badge. The generic download runs only when the response and several mode checks allow it,
 * and a shared atomic reference keeps at most one in flight until it ends. Product previews come
 * from a preference cache while it is fresh. Otherwise ProductPreviewRequester fetches them page
 * by page, pushes each page to the SKU manager and writes the cache at the end, with static fields
 * guarding against overlapping fetches and capping retries.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import android.app.Activity;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Sku;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.cyberlink.beautycircle.model.network.NetworkProduct;
import com.perfectcorp.model.Model;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.UserIdProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.BannerRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.state.NewBadgeState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchFlags;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ProductItemInfoUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MakeupImageUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VendorHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.MakeupItemTreeManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SplashActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import org.json.JSONArray;

public final class SkuRequester {
    /**
     * Holds the generic SKU download currently subscribed, or null; it is set by compareAndSet and
     * cleared in doFinally, and it is what stops a second download from starting.
     */
    private static final AtomicReference<io.reactivex.Observable<SkuResult<String>>> pendingGenericSkuDownload = new AtomicReference<>();

    private static void downloadGenericSku(CategoryResponse statusResult) {
        final boolean statusResultIsNull = statusResult == null;

        final boolean isPreviewMode = ConsultationModeUnit.isPreviewModeEnabled();
        // A non-null value means an earlier download has not yet completed, errored or been
        // disposed.
        final boolean stillDownloadingSku = pendingGenericSkuDownload.get() != null;
        boolean isVideoConsultationEnabled = VideoConsultationUtility.isEnabled();
        boolean isConsultationEnabled = QuickLaunchFlags.isConsultationMode();

        // All five conditions must hold; a null response or an active consultation mode, for
        // example, only logs the states below and starts nothing.
        if (!statusResultIsNull
                && !isPreviewMode
                && !stillDownloadingSku
                && !isVideoConsultationEnabled
                && !isConsultationEnabled
                ) {
            Log.debug("SkuManager", "start download generic sku");
            io.reactivex.Observable<SkuResult<String>> download = welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2.getInstance().initGenericSku(statusResult, new SkuRequestOptions.SkuRequestBuilder().requestId(UserIdProvider.getUserId()).priority(NetworkTaskManager.TaskPriority.LOW).build());
            // The null check above and this set are not atomic together, so only the caller that
            // wins this compareAndSet subscribes, and a losing caller's observable is left
            // unsubscribed.
            if (pendingGenericSkuDownload.compareAndSet(null, download)) {
                download
                        .doFinally(SkuRequester::onGenericSkuDownloadFinish)
                        .subscribe(SkuRequester::onGenericSkuDownloadSuccess, SkuRequester::onGenericSkuDownloadFailed)
                ;
            }
        } else {
            Log.debug("SkuManager", "statusResultIsNull = " + statusResultIsNull
                    + " isPreviewMode " + isPreviewMode
                    + " stillDownloadingSku= " + stillDownloadingSku
                    + " isVideoConsultationEnabled= " + isVideoConsultationEnabled
                    + " isConsultationEnabled= " + isConsultationEnabled
            );
        }
    }

    /**
     * Clearing the reference lets the next status response start a new generic download.
     */
    private static void onGenericSkuDownloadFinish() throws Exception {
        Log.debug("SkuManager", "download generic sku finish");
        pendingGenericSkuDownload.set(null);
    }

    private static void onGenericSkuDownloadFailed(Throwable e) throws Exception {
        Log.debug("SkuManager", "download generic sku failed", e);
    }

    private static void onGenericSkuDownloadSuccess(SkuResult<String> h) throws Exception {
        Log.debug("SkuManager", "download generic sku success");
    }

    /** The camera starts: the SKU manager loads the user's stored SKUs. */
    public static void initialize() {
        welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2.getInstance().init();
    }

    public static void requestSkuStatus(Activity activity) {
        new NetworkCacheRequests.CategoryListRequest().request().subscribe(
            (io.reactivex.functions.Consumer<CategoryResponse>) response -> {
                // With video consultation enabled the response is dropped entirely: no badge
                // update, SKU download, vendors, banners, logos or makeup-item fetch.
                if (VideoConsultationUtility.isEnabled()) {
                    return;
                }
                NetworkManager2.getInstance().getBadgeState().updateStatus(response);

                // Before the splash is done, SKU-set loading and the generic download are skipped
                // for this response, while the steps below still run.
                if (SplashActivity.isSplashDone()) {
                    if (QuickLaunchFlags.isConsultationMode()) {
                        downloadGenericSku(response);
                    } else {
                        // doFinally makes the generic download follow set loading whether that
                        // succeeds or fails; set-loading errors are only logged through
                        // logSetListError.
                        SkuSetUnit.loadAllSkuSets().doFinally(() -> downloadGenericSku(response)).subscribe(com.pf.common.rx.RxObservers.onError(SkuRequester::logSetListError));
                    }
                }

                // The vendor, banner and preview steps read versions from the response, so they
                // run only when it is non-null, unlike the makeup-item fetch below.
                if (response != null) {
                    VendorHelper.fetchVendors().subscribe(brandOrderResponse -> {
                                VendorHelper.getInstance().setVendors(brandOrderResponse.getVendors());
                                // Only when the fetched vendor list is empty does it fall back to
                                // requesting the brand order with the response's version.
                                if (CollectionUtils.isEmpty(brandOrderResponse.getVendors())) {
                                    requestSkuBrandOrder(response.getSkuBrandOrderVersion());
                                }
                            },
                            throwable -> Log.error("SkuRequester", "GetSkuBrandOrderHelper " + throwable));
                    fetchBanners();
                    refreshSkuPreview(response.getSkuPreviewVersion());
                }

                MakeupImageUtils.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All).subscribe( getTreeResponse -> {
                    // The preference flag makes the extras badge fire once: the first successful
                    // makeup-item fetch sets it, and later fetches skip this block.
                    if(!PreferenceHelper.getBoolean("HAS_SET_SEEN", false)){
                        List<NewBadgeState.BadgeItemType> itemList = new ArrayList<>();
                        itemList.add(NewBadgeState.BadgeItemType.ExtrasItem);
                        NetworkManager2.getInstance().getBadgeState().updateBadges(itemList);
                        PreferenceHelper.putBoolean("HAS_SET_SEEN", true);
                    }

                }, io.reactivex.internal.functions.Functions.emptyConsumer());
            }, throwable -> Log.error("SkuRequester", "GetStatus#onFailure", throwable)
        );
    }

    private static void logSetListError(Throwable throwable) throws Exception {
        Log.debug("SkuRequester", "Something wrong when querySkuSetListAndInsertToDB", throwable);
    }

    static void fetchBanners() {
        requestBanners();
    }

    private static void requestSkuBrandOrder(long brandId) {
        // Both the result and any error go to empty consumers; nothing here reads the response.
        new NetworkCacheRequests.SkuBrandOrderRequest(brandId).request().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    private static void requestBanners() {
        new NetworkCacheRequests.BannerRequest(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND, Value.getBannerRequestParam()).request().subscribe(
                bannerResponse -> {
                    Map bannerGroupMap = new HashMap<>();
                    // Groups with no items are left out, and when two groups share an ad unit id
                    // only the later group's items are kept.
                    for (BannerGroup bannerGroup : bannerResponse.getResult()) {
                        if (!CollectionUtils.isEmpty(bannerGroup.getItems())) {
                            bannerGroupMap.put(bannerGroup.getAdUnit().getAdUnitId(), bannerGroup.getItems());
                        }
                    }
                    // The map from ad unit id to items is saved as a single JSON string.
                    BannerPreferences.saveDefaultLandingBrand(BannerRequests.gson.toJson(bannerGroupMap));
                },
                throwable -> Log.error("SkuRequester", "requestGetBanners " + throwable));
    }

    public static void loadProductPreview() {
        // The static flag stops a second call from starting another fetch while one runs; it is
        // cleared when the fetch finishes or errors, or at once on the cached path.
        if (ProductPreviewRequester.loading) {
            return;
        }
        ProductPreviewRequester.loading = true;
        // An expired cache starts a fresh paged fetch from offset 0; otherwise the cached list is
        // used.
        if (AppPreferences.skuPreference.isExpired()) {
            new ProductPreviewRequester().startFetch();
        } else {
            ProductPreviewRequester.loading = false;
            
            JSONArray previewJarray = AppPreferences.skuPreference.load();
            // If nothing was loaded, or its text is empty, the stored value is cleared instead of
            // being parsed.
            if (previewJarray != null) {
                String previewJsonString = previewJarray.toString();
                if (!TextUtils.isEmpty(previewJsonString)) {
                    List<Sku.SkuId> skuIds = Model.parseList(Sku.SkuId.class, previewJsonString);
                    welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2.getInstance().addPreviewSkus(skuIds);
                    return;
                }
            }
            AppPreferences.skuPreference.clear();
        }
    }

    private static void refreshSkuPreview(long version) {
        new NetworkCacheRequests.LauncherMessagesRequest(version).request().subscribe(
                parserResponse -> {
                    // Customer logos are not downloaded while video consultation is enabled;
                    // request errors are ignored.
                    if (VideoConsultationUtility.isEnabled()) {
                        return;
                    }
                    ProductItemInfoUnit.downloadCustomerLogos();
                }, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    public static class ProductPreviewRequester {
        private static boolean loading = false;
        /**
         * Shared by all requesters and never reset here: each page request, successful or not,
         * uses one. With three failures in a row, the counter goes 3 to 2, 2 to 1 and 1 to 0, so
         * the third error stops retrying.
         */
        private static int remainingRetries = 3;
        /**
         * Collects every page's ids for this requester so the whole list can be cached once the
         * last page arrives.
         */
        private final List<Sku.SkuId> skuIds = new LinkedList<>();

        private void startFetch() {
            // Starts at offset 0 with pages of 100 ids.
            fetchPage(0, 100);
        }

        private void fetchPage(final int offset, final int limit) {
            --remainingRetries;

            NetworkProduct.listProductPreview(offset, limit).then(new PromisedTask.TaskCallback<NetworkCommon.ListResult<Sku.SkuId>>() {
                @Override
                protected void onDone(NetworkCommon.ListResult<Sku.SkuId> response) {
                    // A response missing its results or total size is reported through fail
                    // instead of being read.
                    if (response == null || response.results == null || response.totalSize == null) {
                        fail(-2147483644);
                        return;
                    }

                    skuIds.addAll(response.results);
                    // Each page goes to the SKU manager at once, so previews are available before
                    // all pages have arrived.
                    welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2.getInstance().addPreviewSkus(response.results);

                    final int newOffset = offset + response.results.size();
                    // With totalSize 250, pages start at offsets 0, 100 and 200; the last returns
                    // 50, newOffset becomes 250, and the else branch saves.
                    if (newOffset < response.totalSize) { // next page
                        fetchPage(newOffset, 100);
                    } else { // done
                        AppPreferences.skuPreference.save();
                        // The full collected list is serialised and saved after the save() call
                        // above, and only then is loading cleared.
                        AppPreferences.skuPreference.save(Model.toJson(skuIds));
                        Log.info("RequestProductPreview", "Done! total size is " + skuIds.size());
                        loading = false;
                    }
                }

                @Override
                protected void onError(int errCode) {
                    loading = false;
                    Log.error("RequestProductPreview", "query failed with offset=" + offset + " limit=" + limit + " errorCode=" + errCode);
                    if (remainingRetries > 0) {
                        // loading was cleared just above, so this re-entry is not blocked; if the
                        // cache is still expired it builds a new requester from offset 0 and drops
                        // the ids gathered so far.
                        SkuRequester.loadProductPreview();
                    }
                }
            });
        }

        public static void resetPreviewCache() {
            // Clears both the stored preview list and the previews held by the SKU manager.
            AppPreferences.skuPreference.clear();
            welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2.getInstance().clearProductPreviews();
        }
    }
}
