/*
 * Turns SKU item actions into activity launches for the item's cart, free-sample, more-info,
 * product and link URIs. Most actions go through buildIntent, which either opens the sponsor
 * consult screen or builds a VIEW intent whose URI is wrapped by toActionUrl and tagged by
 * buildSkuUri with source and SKU identifiers. Every intent built there is pinned to the app's own
 * package. Cart, free sample and more info also attach a click-event extra built from the SKU
 * guid, the item guid, a button label and the item's beauty-mode feature. Each URI-driven action
 * does nothing when its URI is null or renders as an empty string.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.DiscoverWebShopActivity;
import com.cyberlink.beautycircle.controller.activity.PfWebShopActivity;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlDecoder;
import com.pf.common.utility.UrlParams;
import com.pf.common.utility.UrlUtils;

import java.net.URI;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SponsorConsultActivity;

public class SkuActionHandler implements SkuAction {

    @Override
    public void openCart(Activity context, SkuUnit2.SkuItem<?> skuItem) {
        // An invalid cart URI ends the call before any branch is chosen, so no activity starts.
        if (!isValidUri(skuItem.getShoppingCartUri()))
            return;

        // The launching intent can be null; only the shop-camera branch reads it, and that branch
        // checks for null first.
        Intent srcIntent = context.getIntent();
        Intent intent;
        // Web-shop items of shop-enabled SKUs go straight to the web shop activity with the full
        // cart URI as the redirect, so this case takes precedence over shop camera mode.
        if (skuItem.isShopEnabled() && skuItem.isWebShopItem()) {
            intent = new Intent(context, PfWebShopActivity.class);
            intent.putExtra("RedirectUrl", new UrlParams(skuItem.getShoppingCartUri().toString()).build());
            context.startActivity(intent);
        } else if (srcIntent != null && srcIntent.getBooleanExtra("ShopCameraMode", false)) {
            URI shoppingCart = skuItem.getShoppingCartUri();
            if (!TextUtils.isEmpty(shoppingCart.getQuery())) {
                UrlParams up = new UrlParams(shoppingCart.toString());
                String url = up.get("RedirectUrl");
                if (TextUtils.isEmpty(url)) {
                    url = UrlDecoder.decode(UrlUtils.extractUrl(shoppingCart.toString()));
                }
                if (!TextUtils.isEmpty(url)) {
                    intent = new Intent(context, DiscoverWebShopActivity.class);
                    intent.putExtra("RedirectUrl", url);
                    intent.putExtra("SourceType", srcIntent.getStringExtra("SourceType"));
                    intent.putExtra("ShopCameraMode", true);
                    context.startActivity(intent);
                }
            }
        } else {
            // Generic path: isForce is false, so the cart URI always becomes a VIEW intent and
            // never the consult screen; the "purchase" label marks the click event.
            intent = buildIntent(context, skuItem, skuItem.getShoppingCartUri(), false);
            intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                new YMKClickFeatureRoomPromotionButtonEvent.TabEventListener(
                    skuItem.getSkuGuid(), skuItem.getSkuItem().getGuid(), "purchase")
                    .setFeature(SkuTemplateUtils.toBeautyMode(skuItem.getSkuInfo().getType()).getEventFeature())
                    .build()
                    .toExtra());
            Log.debug("FABRIC_173212_TAG","GenericItemAction openShoppingCart - intent.resolveActivity" + intent.resolveActivity(Globals.getInstance().getPackageManager()));
            context.startActivity(intent);
        }
    }

    @Override
    public void openFreeSample(Activity context, SkuUnit2.SkuItem<?> skuItem) {
        if (isValidUri(skuItem.getFreeSampleUri())) {
            Intent intent = buildIntent(context, skuItem, skuItem.getFreeSampleUri(), false);
            intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                new YMKClickFeatureRoomPromotionButtonEvent.TabEventListener(
                    skuItem.getSkuGuid(), skuItem.getSkuItem().getGuid(), "free_sample")
                    .setFeature(SkuTemplateUtils.toBeautyMode(skuItem.getSkuInfo().getType()).getEventFeature())
                    .build()
                    .toExtra());
            context.startActivity(intent);
        }
    }

    @Override
    public void openMoreInfo(Activity context, SkuUnit2.SkuItem<?> skuItem) {
        if (isValidUri(skuItem.getMoreInfoUri())) {
            // Only more info passes isForce as true, so a more-info URI without an app scheme
            // opens the consult screen instead of a VIEW intent.
            Intent intent = buildIntent(context, skuItem, skuItem.getMoreInfoUri(), true);
            intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                new YMKClickFeatureRoomPromotionButtonEvent.TabEventListener(
                    skuItem.getSkuGuid(), skuItem.getSkuItem().getGuid(), "more_info")
                    .setFeature(SkuTemplateUtils.toBeautyMode(skuItem.getSkuInfo().getType()).getEventFeature())
                    .build()
                    .toExtra());
            context.startActivity(intent);
        }
    }

    @Override
    public void openProductPage(Activity context, SkuUnit2.SkuItem<?> skuItem) {
        // Unlike the other actions, no URI check is made here; the product link and item guid are
        // handed unchanged to the shared product-page helper.
        Intents.openProductPage(context, skuItem.getProductLink(), skuItem.getSkuItem().getGuid(), true);
    }

    /** Opens the item's purchase link where it has a valid one. */
    public void openBuyUrl(Activity context, SkuUnit2.SkuItem<?> skuItem) {
        openUri(context, skuItem, skuItem.getPurchaseUrl());
    }

    /** Opens the item's deep link where it has a valid one. */
    public void openDeepLink(Activity context, SkuUnit2.SkuItem<?> skuItem) {
        openUri(context, skuItem, skuItem.getDeepLinkUri());
    }

    /** Opens the item's more-info page link where it has a valid one. */
    public void openMoreInfoPage(Activity context, SkuUnit2.SkuItem<?> skuItem) {
        openUri(context, skuItem, skuItem.getMoreInfoPageUri());
    }

    /**
     * Shared by openBuyUrl, openDeepLink and openMoreInfoPage. No click-event extra is added and
     * isForce is false, so the result is always a VIEW intent.
     */
    private void openUri(Activity context, SkuUnit2.SkuItem<?> skuItem, URI uri) {
        if (isValidUri(uri)) {
            context.startActivity(buildIntent(context, skuItem, uri, false));
        }
    }

    private static Intent buildIntent(Activity context, SkuUnit2.SkuItem<?> skuItem, URI uri, boolean isForce) {
        // The consult screen is chosen only when forced and the URI is null or lacks an app
        // scheme; otherwise a VIEW intent is built. setPackage keeps either intent from resolving
        // to another app's activity.
        return (isForce & (uri == null || !ActionUrlHelper.isAppScheme(uri.getScheme()))
            ? buildConsultIntent(context, skuItem)
            : buildViewIntent(skuItem, uri)).setPackage(context.getPackageName());
    }

    private static Intent buildViewIntent(SkuUnit2.SkuItem<?> skuItem, URI uri) {
        // Example: an http URI becomes the action-URL prefix plus the encoded http URL, then gains
        // SourceType=feature_room, SkuId and SkuItemGuid before toActionUri converts it into the
        // final URI.
        Uri trialUri = buildFeatureRoomUri(skuItem, toActionUrl(uri));
        return new Intent(Intent.ACTION_VIEW, ActionUrlHelper.toActionUri(trialUri));
    }

    private static String toActionUrl(URI uri) {
        String url = uri.toString();
        // App-scheme URLs are already in-app actions and pass through unchanged. Other URLs are
        // encoded so the whole URL survives as one value after the prefix.
        return ActionUrlHelper.isAppScheme(uri.getScheme())
                ? url
                : ActionUrlHelper.ACTION_URL_PREFIX + UrlUtils.encode(url);
    }

    private static Uri buildFeatureRoomUri(SkuUnit2.SkuItem<?> skuItem, String url) {
        return buildSkuUri(skuItem, url, "feature_room");
    }

    private static Uri buildSkuUri(SkuUnit2.SkuItem<?> skuItem, String url, String sourceType) {
        String skuItemGuid = skuItem.getSkuItem().getGuid();
        // In the shop package, shop product URLs get an openby=shop marker appended as raw text
        // before the SKU parameters are added.
        if (PackageUtils.isShopPackage() && url.contains("youcamshop.com") && url.contains("product")) {
            url += "&openby=shop";
        }
        UrlParams p = new UrlParams(url);
        p.add("SourceType", sourceType);
        p.add("SkuId", skuItem.getSkuGuid());
        p.add("SkuItemGuid", skuItemGuid);
        return Uri.parse(p.build());
    }

    private static Intent buildConsultIntent(Activity context, SkuUnit2.SkuItem<?> skuItem) {
        // The consult screen receives a try-it descriptor built from the item's try-it type, SKU
        // guid and try-it target instead of any URL.
        return new Intent(context, SponsorConsultActivity.class)
                .putExtra("URL_CONTENT", new SkuTemplateUtils.SkuTryItUrl(
                        skuItem.getTryItType(), skuItem.getSkuGuid(), skuItem.getTryItTarget(), skuItem.getTryItTarget()
                        ));
    }

    /**
     * Null, or a URI whose string form is empty, counts as invalid; this is the same rule as
     * SkuUnit.isValidUri.
     */
    private boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }
}
