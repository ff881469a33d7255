package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

/**
 * Same three params as the other banner click events; nulls are dropped before sending.
 */
public class BannerPromoBackEvent extends FlurryEvent
{
    public BannerPromoBackEvent(String paramString1, String paramString2, String paramString3)
    {
        super("Clicks of BannerPromoPage Back");
        HashMap localHashMap = new HashMap();
        localHashMap.put("type", paramString1);
        localHashMap.put("skuGUID", paramString2);
        localHashMap.put("skuItemGUID", paramString3);
        addCommonParams(localHashMap);
    }
}
