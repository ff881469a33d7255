/*
 * Binds product details (prices, brand, item and product names, logos) into a product info panel
 * found under a parent view, and keeps a deep-link request built from the shown SKU. loadProduct
 * queries display info on the database scheduler and then, on the main thread, binds it, reads
 * prices from the consultation product cache, submits the request and picks either a series logo
 * or a customer logo. applyOrientation swaps the name views for those of a landscape layout, so
 * binds made after it fill that layout. The static methods download customer and SKU series logos
 * and store their local paths in preferences, which loadLogos later reads.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.request.UriRequestBuilder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.CustomerInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSeriesInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CustomerLogoFetcher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ModifiedDateCacheUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ProductInfoUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import org.json.JSONObject;

import widget.OutlineTextView;

public class ProductItemInfoUnit {
    private static final String LOG_TAG = "ProductItemInfoUnit";

    private final View itemInfoView;
    private View textInfoView;
    private TextView sellingPriceView;
    private TextView originalPriceView;
    private TextView brandNameView;
    private OutlineTextView itemNameView;
    private OutlineTextView productNameView;
    private TextView productNameMeasuredView;
    private ImageView logoView;
    private ImageView seriesLogoView;

    private UriRequestBuilder appIndexingManager;
    private  UriRequestBuilder.Request appIndexingAction;

    private final BeautyMode beautyMode;
    private final String appLinkPrefix;

    /**
     * If parent has no product_item_info view, every child view field and appIndexingManager stay
     * null; the show, hide and release methods check for this.
     */
    public ProductItemInfoUnit(BeautyMode beautyMode, View parent)
    {
        this.beautyMode = beautyMode;
        appLinkPrefix = "android-app://" + Globals.getInstance().getApplicationContext().getPackageName() + "/ymk/action/pickphoto/";
        itemInfoView = parent.findViewById(R.id.product_item_info);
        if (itemInfoView != null) {
            textInfoView = itemInfoView.findViewById(R.id.product_text_info);
            sellingPriceView = (TextView) itemInfoView.findViewById(R.id.product_selling_price);
            originalPriceView = (TextView) itemInfoView.findViewById(R.id.product_original_price);
            if(originalPriceView != null) {
                // OR-ing the flag keeps the existing paint flags and adds strikethrough, so the
                // original price is drawn crossed out next to the selling price.
                originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name);
            itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name);
            productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name);
            productNameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view);
            logoView = (ImageView) itemInfoView.findViewById(R.id.product_logo);
            seriesLogoView = (ImageView) itemInfoView.findViewById(R.id.product_series_logo);
            initAppIndexing();

            // The outline style is applied only in auto consultation mode, and only to the
            // portrait name views found above.
            if( ConsultationModeUnit.isAutoEnabled() ) {
                applyOutlineStyle();
            }
        }
    }

    /**
     * Removes the shadow and draws a black outline of width 2.0 at full opacity. applyOrientation
     * later reassigns these two fields to landscape views and does not apply this style to them.
     */
    private void applyOutlineStyle(){
        productNameView.setAlpha( 1.0f );
        productNameView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
        productNameView.setOutlineWidth(2.0f);
        productNameView.setOutlineColor(Color.BLACK);
        itemNameView.setAlpha( 1.0f );
        itemNameView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
        itemNameView.setOutlineWidth(2.0f);
        itemNameView.setOutlineColor(Color.BLACK);
    }

    public void release() {
        stopAppIndexing();
    }

    /**
     * Called only from the constructor when the panel exists, so appIndexingManager is non-null
     * exactly when itemInfoView is. cancel is called once, right after creation.
     */
    private void initAppIndexing() {
        appIndexingManager = UriRequestBuilder.create();
        appIndexingManager.cancel();
    }

    /**
     * Reached through release; the null check covers a parent without the panel.
     */
    private void stopAppIndexing()
    {
        if(appIndexingManager != null)
        {
            appIndexingManager.reset();
        }
    }

    /**
     * Example: series "S1", sku "G", item "I" gives prefix +
     * "S1?SkuGuid=G&SkuItemGuid=I&SourceType=appindexing&SourceId=G", so the sku guid appears
     * twice. The request is kept in appIndexingAction so that the next loadProduct can hand it to
     * endIndexingSession.
     */
    private void startAppIndexing(String name, String skuSeriesId, String skuGuid, String itemGuid)
    {
        String appLink = appLinkPrefix + skuSeriesId + "?SkuGuid=" + skuGuid + "&SkuItemGuid=" + itemGuid + "&" + "SourceType=appindexing&SourceId=" + skuGuid;
        appIndexingAction = appIndexingManager.newRequest(Uri.parse(appLink), name, "");
        if(appIndexingManager != null) {
            appIndexingManager.submit(appIndexingAction);
        }
    }

    /**
     * Hands the previous request to retry and clears it, so each request is passed at most once.
     * It does nothing when no request was started, for example when the last product had an empty
     * brand name.
     */
    private void endIndexingSession()
    {
        if(appIndexingManager != null && appIndexingAction != null) {
            appIndexingManager.retry( appIndexingAction );
            appIndexingAction = null;
        }
    }

    private void showTextInfo() {
        if (textInfoView != null) {
            textInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hideTextInfo uses INVISIBLE, so the container keeps its layout space while this reports
     * false.
     */
    public boolean isTextInfoVisible() {
        return textInfoView != null && textInfoView.getVisibility() == View.VISIBLE;
    }

    public void hideTextInfo() {
        if (textInfoView != null) {
            textInfoView.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isItemInfoVisible() {
        return itemInfoView != null && itemInfoView.getVisibility() == View.VISIBLE;
    }

    /**
     * Showing the panel also shows the text container, so a panel hidden with hideTextInfo comes
     * back with its text. hideItemInfo does not touch the text container's own state.
     */
    public void showItemInfo() {
        if (itemInfoView != null) {
            showTextInfo();
            itemInfoView.setVisibility(View.VISIBLE);
        }
    }

    public void hideItemInfo() {
        if (itemInfoView != null) {
            itemInfoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds straight from a network response instead of the database. With no formatted original
     * price, both price views are hidden. Otherwise the original price shows only when there is a
     * discount, and the selling price always shows. Hidden views here use INVISIBLE, so they keep
     * their space, while bindSkuInfo uses GONE.
     */
    public void bindSkuResponse(QueryProductBySkuResponse productResponse) {
        if (sellingPriceView != null && originalPriceView != null) {
            if (TextUtils.isEmpty(productResponse.formattedOriginalPrice)) {
                originalPriceView.setVisibility(View.INVISIBLE);
                sellingPriceView.setVisibility(View.INVISIBLE);
            } else {
                if (productResponse.hasDiscount()) {
                    originalPriceView.setText(productResponse.formattedOriginalPrice);
                    originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    originalPriceView.setVisibility(View.INVISIBLE);
                }
                sellingPriceView.setText(productResponse.formattedSellingPrice);
                sellingPriceView.setVisibility(View.VISIBLE);
            }
        }
        if (!TextUtils.isEmpty(productResponse.brandName)) {
            brandNameView.setText(productResponse.brandName);
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }
        // The item name is always hidden on this path.
        itemNameView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(productResponse.productName)) {
            // The measured view gets the same text but stays INVISIBLE, so it takes part in layout
            // while only productNameView is drawn. Both go GONE when there is no name.
            productNameMeasuredView.setText(productResponse.productName);
            productNameMeasuredView.setVisibility(View.INVISIBLE);

            productNameView.setText(productResponse.productName);
            productNameView.setVisibility(View.VISIBLE);
        } else {
            productNameMeasuredView.setVisibility(View.GONE);
            productNameView.setVisibility(View.GONE);
        }
    }

    /**
     * Ends the previous request first, then reads the SKU on YmkDatabaseHelper.queryScheduler and
     * delivers the result on the main thread, where the views may be touched.
     */
    public void loadProduct(final String sku_guid, final String sku_item_guid) {
        endIndexingSession();
        io.reactivex.Single
                .fromCallable((Callable<ProductInfoUtility.SkuDisplayInfo>) () -> querySku(sku_item_guid))
                .subscribeOn(YmkDatabaseHelper.queryScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxObservers.from(skuInfo -> onSkuLoaded(sku_guid, sku_item_guid, skuInfo)));
    }

    @WorkerThread
    private ProductInfoUtility.SkuDisplayInfo querySku(String skuItemGuid) throws Exception {
        return ProductInfoUtility.getSkuDisplayInfo(beautyMode, skuItemGuid);
    }

    /**
     * Runs on the main thread because of observeOn in loadProduct.
     */
    @UiThread
    private void onSkuLoaded(String skuGuid, String itemGuid, ProductInfoUtility.SkuDisplayInfo skuInfo) throws Exception {
        bindSkuInfo(skuGuid, itemGuid, skuInfo);
    }

    /**
     * Prices come from the VideoConsultationUtility cache keyed by the item guid, not from info.
     * When that cache has no product, both price views go GONE. Unlike bindSkuResponse, this does
     * not check whether the original price text is empty.
     */
    private void bindSkuInfo(String sku_guid, String sku_item_guid, ProductInfoUtility.SkuDisplayInfo info) {
        if (sellingPriceView != null && originalPriceView != null) {
            QueryProductBySkuResponse productResponse = VideoConsultationUtility.getInstance().getProduct(sku_item_guid);
            if (productResponse != null) {
                if (productResponse.hasDiscount()) {
                    originalPriceView.setText(productResponse.formattedOriginalPrice);
                    originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    originalPriceView.setVisibility(View.GONE);
                }
                sellingPriceView.setText(productResponse.formattedSellingPrice);
                sellingPriceView.setVisibility(View.VISIBLE);
            } else {
                originalPriceView.setVisibility(View.GONE);
                sellingPriceView.setVisibility(View.GONE);
            }
        }
        if (!TextUtils.isEmpty(info.getBrandName())) {
            brandNameView.setText(info.getBrandName());
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(info.getItemName())) {
            itemNameView.setText(info.getItemName());
            itemNameView.setVisibility(View.VISIBLE);
        } else {
            itemNameView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(info.getProductName())) {
            productNameMeasuredView.setText(info.getProductName());
            productNameMeasuredView.setVisibility(View.INVISIBLE);

            productNameView.setText(info.getProductName());
            productNameView.setVisibility(View.VISIBLE);
        } else {
            productNameMeasuredView.setVisibility(View.GONE);
            productNameView.setVisibility(View.GONE);
        }

        // This calls isEmpty directly, so it needs a non-null brand name. The request name joins
        // brand and product with a space, for example "B" and "P" give "B P".
        if(!info.getBrandName().isEmpty()) {
            startAppIndexing(info.getBrandName() + " " + info.getProductName(), info.getSkuSeriesId(), sku_guid, sku_item_guid);
        }

        loadLogos(info.getSkuMetadata());
    }

    /**
     * The stored series path JSON comes from the QuickLaunch flags in consultation mode and from
     * general preferences otherwise; customer_id holds that JSON, not an id. When a series logo
     * path is found, it is loaded and the customer logo is hidden. The series logo itself is left
     * INVISIBLE in consultation mode. Otherwise the customer logo is loaded from the general
     * customer path map and the series logo is hidden.
     */
    private void loadLogos(SkuMetadata sku)
    {
        CustomerLogoFetcher.SkuSeriesType type = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()
                ? CustomerLogoFetcher.SkuSeriesType.CONSULTATION : CustomerLogoFetcher.SkuSeriesType.GENERAL;
        String customer_id = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()
                ? QuickLaunchPreferenceHelper.QuickLaunchFlags.getSkuSeriesLogoPaths() : PreferenceHelper.getSkuSeriesLogoPaths();
        String series_logo_filename = CustomerLogoFetcher.getSkuSeriesLogoPath(type, sku.getSkuSeriesId(), customer_id);

        if (seriesLogoView != null && !TextUtils.isEmpty(series_logo_filename)) {
            seriesLogoView.setImageURI(Uri.parse(series_logo_filename));
            seriesLogoView.setVisibility(QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? View.INVISIBLE : View.VISIBLE);
            logoView.setVisibility(View.INVISIBLE);
        } else if (logoView != null) {
            String filename = CustomerLogoFetcher.getCustomerLogoPath(CustomerLogoFetcher.Type.GENERAL, sku.getCustomerId(), PreferenceHelper.getCustomerLogoPaths());
            logoView.setImageURI(Uri.parse(filename));
            logoView.setVisibility(View.VISIBLE);
            seriesLogoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Downloads only while no customer logo paths are stored, so it stops once a success has saved
     * them. The customer list comes from the cached customer status JSON. A null JSON or an empty
     * customer list ends the call without downloading.
     */
    public static void downloadCustomerLogos() {

        String idLocalMap = PreferenceHelper.getCustomerLogoPaths();
        if (!TextUtils.isEmpty(idLocalMap)) {
            return;
        }

        JSONObject customerJson = ModifiedDateCacheUtils.CUSTOMER_STATUS.getCachedJson();
        if (customerJson == null) {
            Log.error(LOG_TAG, "downloadCustomerLogos json object null");
            return;
        }

        Collection<CustomerInfo> customers = CustomerResponseParser.parseCustomers(customerJson);
        if (customers.isEmpty()) {
            return;
        }

        AsyncHelper.addCallback(CustomerLogoFetcher.downloadCustomerLogos(CustomerLogoFetcher.Type.GENERAL, customers,
                ConsultationModeUnit.ConsultationListener.NO_OP), new FutureCallback<CustomerLogoFetcher.IdLocalPathMap>() {
            @Override
            public void onSuccess( CustomerLogoFetcher.IdLocalPathMap result) {
                saveCustomerLogos(result);
            }

            // Failures are ignored; the preference stays empty, so the next call tries again.
            public void onFailure(Throwable t) {
            }

            private void saveCustomerLogos(CustomerLogoFetcher.IdLocalPathMap customerMap) {
                PreferenceHelper.setCustomerLogoPaths(CustomerLogoFetcher.toCustomerPathJson(customerMap));
            }
        });
    }

    /**
     * For each series response, deletes local logos whose image URL has changed, downloads the
     * series logos and merges the new paths into the stored map. A null response or an empty
     * series list completes without error after logging. The chain is subscribed on the io
     * scheduler.
     */
    public static io.reactivex.Completable downloadSkuSeriesLogos(Iterable<SkuMetadata> allSkuMeta) {
        return CustomerLogoFetcher.querySkuSeries(allSkuMeta)
                .flatMapCompletable(new Function<CustomerResponseParser, CompletableSource>() {
                    @Override
                    public CompletableSource apply( CustomerResponseParser skuSeriesResponse){
                        return toSeriesLogoCompletable(skuSeriesResponse);
                    }

                    private  CompletableSource toSeriesLogoCompletable( CustomerResponseParser skuSeriesResponse) {
                        if (skuSeriesResponse == null) {
                            Log.error(LOG_TAG, "downloadSkuSeriesLogos response null");
                            return io.reactivex.Completable.complete();
                        }

                        Collection<SkuSeriesInfo> brands = skuSeriesResponse.getSkuSeries();
                        if (brands.isEmpty()) {
                            Log.error(LOG_TAG, "downloadSkuSeriesLogos customer is empty");
                            return io.reactivex.Completable.complete();
                        }

                        deleteStaleSeriesLogos(brands);

                        return io.reactivex.Completable.fromFuture(AsyncHelper.addCallback(
                                CustomerLogoFetcher.downloadSkuSeriesLogos(CustomerLogoFetcher.SkuSeriesType.GENERAL, brands),
                                new FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>()
                        {
                                    @Override
                                    public void onSuccess( CustomerLogoFetcher.SkuSeriesIdLocalPathMap seriesLogoMap) {
                                        saveSeriesLogos(seriesLogoMap);
                                    }

                                    public void onFailure(Throwable t) {
                                        Log.debug(LOG_TAG, "downloadSeriesLogos failed", t);
                                    }

                                    // Merge example: stored {A: pA, B: pB} and result {B: pB2, C:
                                    // pC} become {A: pA, B: pB2, C: pC}. Ids absent from the
                                    // result keep their old paths, and an empty result leaves the
                                    // preference untouched.
                                    private void saveSeriesLogos(CustomerLogoFetcher.SkuSeriesIdLocalPathMap result) {
                                        Log.debug(LOG_TAG, "downloadSeriesLogos success");
                                        if (!CollectionUtils.isEmpty(result)) {
                                            String oldJson = PreferenceHelper.getSkuSeriesLogoPaths();
                                            CustomerLogoFetcher.SkuSeriesIdLocalPathMap oldResult = CustomerLogoFetcher.parseSkuSeriesPaths(oldJson);
                                            oldResult.putAll(result);
                                            String newJson = CustomerLogoFetcher.toSkuSeriesPathJson(oldResult);
                                            PreferenceHelper.setSkuSeriesLogoPaths(newJson);
                                        }
                                    }
                        }));
                    }

                    // Deletes cached series logos whose image URL has changed.
                    private void deleteStaleSeriesLogos( Iterable<SkuSeriesInfo> brands) {
                        // With no stored URLs there is nothing to compare, so no files are
                        // deleted.
                        CustomerLogoFetcher.SkuSeriesIdImageUrlMap oldUrlMap = CustomerLogoFetcher.parseSkuSeriesUrls(PreferenceHelper.getSkuSeriesLogoUrls());
                        if (oldUrlMap.isEmpty()) {
                            return;
                        }
                        CustomerLogoFetcher.SkuSeriesIdLocalPathMap oldLocalMap = CustomerLogoFetcher.parseSkuSeriesPaths(PreferenceHelper.getSkuSeriesLogoPaths());
                        for (SkuSeriesInfo brand : brands) {
                            final String oldImageUrl = oldUrlMap.get(brand.getId());
                            // Skips ids with no stored URL or with an unchanged URL. For example,
                            // if id s1 was stored with URL u1 and now has u2, its old file is
                            // deleted.
                            if (oldImageUrl == null || oldImageUrl.equals(brand.getImageUrl())) {
                                continue;
                            }
                            // Only the file is deleted. The path entry in preferences stays until
                            // saveSeriesLogos merges a new path for the same id.
                            String oldLocalPath = oldLocalMap.get(brand.getId());
                            if (TextUtils.isEmpty(oldLocalPath)) {
                                continue;
                            }
                            File oldFile = new File(oldLocalPath);
                            if (oldFile.exists()) {
                                oldFile.delete();
                            }
                        }
                    }
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io());

    }

    /**
     * ROTATION_90 and ROTATION_270 point the four name fields at the matching landscape views and
     * show only that text container. Any other value, including ROTATION_0 and ROTATION_180,
     * returns to the portrait views. Price, logo and textInfoView fields are not swapped, so
     * showTextInfo and hideTextInfo still act on the portrait container. Text bound earlier is not
     * copied, so call this before binding.
     */
    public void applyOrientation(int orientation) {
        if (itemInfoView != null) {
            try {
                switch (orientation) {
                    case Surface.ROTATION_90:
                        brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name_landscape_90);
                        itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name_landscape_90);
                        productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name_landscape_90);
                        productNameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view_landscape_90);

                        itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.VISIBLE);
                        break;
                    case Surface.ROTATION_270:
                        brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name_landscape_270);
                        itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name_landscape_270);
                        productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name_landscape_270);
                        productNameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view_landscape_270);

                        itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.VISIBLE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                        break;
                    default:
                        brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name);
                        itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name);
                        productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name);
                        productNameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view);

                        itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.VISIBLE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                        break;
                }

            } catch (Throwable t) {
                Log.debug(LOG_TAG,"", t);
            }
        }
    }
}
