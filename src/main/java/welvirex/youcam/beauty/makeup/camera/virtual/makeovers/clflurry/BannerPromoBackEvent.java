/*
 * Reports the back action on a banner promo page with its type and SKU GUIDs; any of the three
 * left null is dropped by addCommonParams.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

public class BannerPromoBackEvent extends FlurryEvent
{
    public BannerPromoBackEvent(String type, String skuGuid, String skuItemGuid)
    {
        super("Clicks of BannerPromoPage Back");
        HashMap params = new HashMap();
        params.put("type", type);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);
        addCommonParams(params);
    }
}
