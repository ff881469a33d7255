/*
 * Reports a tap on the consultation button of a banner with its type and SKU GUIDs;
 * addCommonParams removes null arguments rather than sending them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

public class ConsultationBannerClickEvent extends FlurryEvent
{
    public ConsultationBannerClickEvent(String type, String skuGuid, String skuItemGuid)
    {
        super("Clicks of consultation button from banner");
        HashMap params = new HashMap();
        params.put("type", type);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);
        addCommonParams(params);
    }
}
