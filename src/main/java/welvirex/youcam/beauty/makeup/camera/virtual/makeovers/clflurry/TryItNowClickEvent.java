/*
 * Reports a tap on Try it now with the item type and its SKU and SKU item GUIDs, plus the common
 * session params; null values are dropped.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

public class TryItNowClickEvent extends FlurryEvent
{
    public TryItNowClickEvent(String type, String skuGuid, String skuItemGuid)
    {
        super("Clicks of Try it now");
        HashMap params = new HashMap();
        params.put("type", type);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);
        addCommonParams(params);
    }
}
