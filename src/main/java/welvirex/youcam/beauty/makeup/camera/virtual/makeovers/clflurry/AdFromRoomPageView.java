/*
 * Builds the YMK_PageView_AD_From_Room page-view event from a guid and two ids.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class AdFromRoomPageView extends FlurryEvent {

    public AdFromRoomPageView(final String guid, final String natId, final String venId) {

        super("YMK_PageView_AD_From_Room");

        Map<String, String> params = new HashMap<>();
        // Both keys are built from guid, so a null or empty guid adds neither, e.g. guid "g" gives
        // "g_sku_guild" and "g_item_guid".
        if (guid != null && !guid.isEmpty()) {
            params.put(guid + "_sku_guild", natId);
            params.put(guid + "_item_guid", venId);
        }

        addCommonParams(params);
    }
}
