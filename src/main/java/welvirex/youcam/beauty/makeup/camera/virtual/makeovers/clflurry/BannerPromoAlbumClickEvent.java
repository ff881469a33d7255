/*
 * Reports a tap on the album entry of a banner promo, with the promo type and the SKU and SKU item
 * GUIDs, plus the common session params.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

public class BannerPromoAlbumClickEvent extends FlurryEvent
{
    public BannerPromoAlbumClickEvent(String type, String skuGuid, String skuItemGuid)
    {
        super("Clicks of Album from BannerPromo");
        HashMap params = new HashMap();
        params.put("type", type);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);
        addCommonParams(params);
    }
}
