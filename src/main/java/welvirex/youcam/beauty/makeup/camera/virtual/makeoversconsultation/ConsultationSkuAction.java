/*
 * Redirects a SKU's cart, free-sample and more-info actions into the consultation flow whenever
 * ConsultationUrls reports a QR code. In that mode, a consultation item with a purchase page URL
 * opens QRCodeWebViewActivity on that page, with brand, store, guide, SKU and item ids added as
 * query parameters. Otherwise a VIEW intent opens the SKU's own link, tagged with source
 * parameters. Without a QR code, each action falls back to the base handler.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.UrlParams;
import com.pf.common.utility.UrlUtils;

import java.net.URI;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuActionHandler;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.QRCodeWebViewActivity;

public class ConsultationSkuAction extends SkuActionHandler {
    @Override
    public void openCart(Activity activity, SkuUnit2.SkuItem<?> skuItem) {
        if (isConsultEnabled()) {
            openConsultPage(activity, skuItem, skuItem.getShoppingCartUri());
        } else {
            super.openCart(activity, skuItem);
        }
    }

    @Override
    public void openFreeSample(Activity activity, SkuUnit2.SkuItem<?> skuItem) {
        if (isConsultEnabled()) {
            openConsultPage(activity, skuItem, skuItem.getFreeSampleUri());
        } else {
            super.openFreeSample(activity, skuItem);
        }
    }

    @Override
    public void openMoreInfo(Activity activity, SkuUnit2.SkuItem<?> skuItem) {
        if (isConsultEnabled()) {
            openConsultPage(activity, skuItem, skuItem.getMoreInfoUri());
        } else {
            super.openMoreInfo(activity, skuItem);
        }
    }

    /**
     * clickUrl is used only on the branch without a purchase page URL.
     */
    private static void openConsultPage(Activity activity, SkuUnit2.SkuItem<?> skuItem, URI clickUrl) {
        if (hasConsultUrl()) {
            String pageUrl = ConsultationModeUnit.getConsultationItem().getPurchasePageUrl();
            // buildUpon keeps any query already in the page URL, and appendQueryParameter encodes
            // each value and adds it after the existing ones.
            Uri.Builder builder = Uri.parse(pageUrl).buildUpon();
            builder.appendQueryParameter("BrandId", ConsultationModeUnit.getConsultationItem().getBrandId());
            builder.appendQueryParameter("StoreId", ConsultationModeUnit.getStoreId());
            builder.appendQueryParameter("guideId", ConsultationModeUnit.getGuideId());
            builder.appendQueryParameter("skuGUID", skuItem.getSkuGuid());
            builder.appendQueryParameter("itemGUID", skuItem.getSkuItem().getItemGuid());
            String url = builder.build().toString();
            String redirectPath = ConsultationUrls.getQrCodePath();
            Intent intent = (new Intent(activity, QRCodeWebViewActivity.class)).putExtra("HideTopBar", true).putExtra("QR_CODE_URL", url).putExtra("CONSULTANT_NAME", ConsultationModeUnit.getConsultantName()).putExtra("RedirectUrl", TextUtils.isEmpty(redirectPath) ? "" : "file://" + redirectPath).putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO", (new YMKClickFeatureRoomPromotionButtonEvent.TabEventListener(skuItem.getSkuGuid(), skuItem.getSkuItem().getItemGuid(), "purchase")).build().toExtra());
            activity.startActivity(intent);
        } else {
            activity.startActivity(buildConsultViewIntent(skuItem, clickUrl));
        }

    }

    private static Intent buildConsultViewIntent(SkuUnit2.SkuItem<?> skuItem, URI url) {
        // The click target is first turned into an action string, then given source parameters,
        // then converted by ActionUrlHelper.toActionUri.
        Uri movementLink = buildUriWithSource(skuItem, toActionString(url));
        return new Intent("android.intent.action.VIEW", ActionUrlHelper.toActionUri(movementLink));
    }

    private static Uri buildUriWithSource(SkuUnit2.SkuItem<?> skuItem, String targetUrl) {
        return buildSkuUriWithSource(skuItem, targetUrl, "feature_room");
    }

    private static Uri buildSkuUriWithSource(SkuUnit2.SkuItem<?> item, String targetUrl, String source) {
        String guid = item.getSkuItem().getItemGuid();
        // Adds SourceType, SkuId, SkuItemGuid and openby=qrcode to the target URL; source is
        // always "feature_room" through buildUriWithSource.
        UrlParams urlParams = new UrlParams(targetUrl);
        urlParams.put("SourceType", source);
        urlParams.put("SkuId", item.getSkuGuid());
        urlParams.put("SkuItemGuid", guid);
        urlParams.put("openby", "qrcode");
        return Uri.parse(urlParams.build());
    }

    private static String toActionString(URI clickUrl) {
        String actionString = clickUrl.toString();
        // App-scheme links are used as they are; any other link is URL-encoded whole and placed
        // after ACTION_URL_PREFIX.
        return !ActionUrlHelper.isAppScheme(clickUrl.getScheme()) ? ActionUrlHelper.ACTION_URL_PREFIX + UrlUtils.encode(actionString) : actionString;
    }

    private static boolean isConsultEnabled() {
        // Consultation mode depends on the presence of a QR code alone, not on the purchase page
        // URL, which only picks the branch inside openConsultPage.
        return ConsultationUrls.hasQrCode();
    }

    private static boolean hasConsultUrl() {
        return !TextUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getPurchasePageUrl());
    }
}
