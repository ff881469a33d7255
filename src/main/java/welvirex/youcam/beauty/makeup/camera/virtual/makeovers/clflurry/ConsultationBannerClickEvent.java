package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

/**
 * Keys match the banner promo events so they can be compared; null values are not sent.
 */
public class ConsultationBannerClickEvent extends FlurryEvent
{
    public ConsultationBannerClickEvent(String paramString1, String paramString2, String paramString3)
    {
        super("Clicks of consultation button from banner");
        HashMap localHashMap = new HashMap();
        localHashMap.put("type", paramString1);
        localHashMap.put("skuGUID", paramString2);
        localHashMap.put("skuItemGUID", paramString3);
        addCommonParams(localHashMap);
    }
}
