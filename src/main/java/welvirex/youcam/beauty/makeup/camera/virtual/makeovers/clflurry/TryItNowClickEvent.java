package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

/**
 * Same param layout as the banner events; any null argument is omitted.
 */
public class TryItNowClickEvent extends FlurryEvent
{
    public TryItNowClickEvent(String paramString1, String paramString2, String paramString3)
    {
        super("Clicks of Try it now");
        HashMap localHashMap = new HashMap();
        localHashMap.put("type", paramString1);
        localHashMap.put("skuGUID", paramString2);
        localHashMap.put("skuItemGUID", paramString3);
        addCommonParams(localHashMap);
    }
}
