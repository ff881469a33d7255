/*
 * Reports a tap on the camera entry of a banner promo, sending the promo type, SKU and SKU item
 * GUIDs with the common session params.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

public class BannerPromoCameraClickEvent extends FlurryEvent
{
    public BannerPromoCameraClickEvent(String type, String skuGuid, String skuItemGuid)
    {
        super("Clicks of Camera from BannerPromo");
        HashMap params = new HashMap();
        params.put("type", type);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);
        addCommonParams(params);
    }
}
