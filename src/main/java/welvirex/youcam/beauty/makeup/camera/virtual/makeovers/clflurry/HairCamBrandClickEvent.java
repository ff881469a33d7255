package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * A tap on the brand icon of a product list, with the product it showed.
 */
public class HairCamBrandClickEvent extends FlurryEvent {
    public HairCamBrandClickEvent(final String sku) {
        super("YMK_Click_HairCam_Brand_Icon");
        Map<String, String> params = new HashMap<>();
        params.put("sku_guid", sku == null ? "Perfect Style" : sku);

        params.put("ver", "1");
        addCommonParams(params);
    }
}
