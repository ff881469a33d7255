/*
 * Builds the YMK_Impression_LiveCam_Brand_Icon event from a SKU guid and the feature, tagged ver
 * 5.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandIconEvent extends FlurryEvent {

    public LiveCamBrandIconEvent(final String sku, YMKFeatures.EventFeature eventFeature) {

        super("YMK_Impression_LiveCam_Brand_Icon");

        Map<String, String> params = new HashMap<>();
        // A null sku is replaced by the label "Perfect Style"; any other value, empty included, is
        // kept.
        if (sku == null) {
            params.put("sku_guid", "Perfect Style");
        } else {
            params.put("sku_guid", sku);
        }

        // eventFeature must be non-null, because getName() is called on it.
        params.put("FeatureName", eventFeature.getName());

        params.put("ver", "5");

        addCommonParams(params);
    }
}
