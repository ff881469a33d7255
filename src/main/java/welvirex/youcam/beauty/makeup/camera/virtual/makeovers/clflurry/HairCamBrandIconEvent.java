/*
 * Builds the YMK_Impression_HairCam_Brand_Icon event for one SKU guid, tagged ver 2.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandIconEvent extends FlurryEvent {

    public HairCamBrandIconEvent(final String sku) {

        super("YMK_Impression_HairCam_Brand_Icon");

        Map<String, String> params = new HashMap<>();
        // A null sku is sent as "Perfect Style"; an empty string passes through unchanged.
        if (sku == null) {
            params.put("sku_guid", "Perfect Style");
        } else {
            params.put("sku_guid", sku);
        }

        params.put("ver", "2");

        addCommonParams(params);
    }
}
