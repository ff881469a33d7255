/*
 * Builds the YMK_Impression_FeatureRoom_Brand_Icon event from a SKU guid and the feature, tagged
 * with ver 8.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureBrandIconEvent extends FlurryEvent {

    public FeatureBrandIconEvent(final String sku, YMKFeatures.EventFeature eventFeature) {

        super("YMK_Impression_FeatureRoom_Brand_Icon");

        Map<String, String> params = new HashMap<>();
        // A null sku is reported as the fixed label "Perfect Style"; an empty string is kept as it
        // is.
        if (sku == null) {
            params.put("sku_guid", "Perfect Style");
        } else {
            params.put("sku_guid", sku);
        }

        // eventFeature must be non-null, because getName() is called on it.
        params.put("FeatureName", eventFeature.getName());

        params.put("ver", "8");

        addCommonParams(params);
    }
}
