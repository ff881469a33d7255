package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

/**
 * Null type or GUID values are dropped by addCommonParams rather than sent.
 */
public class BannerPromoAlbumClickEvent extends FlurryEvent
{
    public BannerPromoAlbumClickEvent(String paramString1, String paramString2, String paramString3)
    {
        super("Clicks of Album from BannerPromo");
        HashMap localHashMap = new HashMap();
        localHashMap.put("type", paramString1);
        localHashMap.put("skuGUID", paramString2);
        localHashMap.put("skuItemGUID", paramString3);
        addCommonParams(localHashMap);
    }
}
