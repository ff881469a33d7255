package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

/**
 * Shares the type and GUID keys with the other banner events; null values are removed.
 */
public class BannerPromoCameraClickEvent extends FlurryEvent
{
    public BannerPromoCameraClickEvent(String paramString1, String paramString2, String paramString3)
    {
        super("Clicks of Camera from BannerPromo");
        HashMap localHashMap = new HashMap();
        localHashMap.put("type", paramString1);
        localHashMap.put("skuGUID", paramString2);
        localHashMap.put("skuItemGUID", paramString3);
        addCommonParams(localHashMap);
    }
}
