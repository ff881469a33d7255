/*
 * Builds the BannerPromoPageView event with the deep-link type and the two SKU ids as given;
 * HashMap accepts null values, so null arguments are still put under their keys.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerPromoPageView extends FlurryEvent {

    public BannerPromoPageView(final String deepLinkType, final String skuGUID, final String skuItemGUID) {

        super("BannerPromoPageView");

        Map<String, String> params = new HashMap<>();
        params.put("type", deepLinkType);
        params.put("skuGUID", skuGUID);
        params.put("skuItemGUID", skuItemGUID);
        addCommonParams(params);
    }
}
