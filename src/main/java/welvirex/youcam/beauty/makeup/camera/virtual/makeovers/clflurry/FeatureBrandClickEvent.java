package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;
import java.util.HashMap;
import java.util.Map;

/**
 * A tap on the brand icon of a product list, with the product it showed.
 */
public class FeatureBrandClickEvent extends FlurryEvent {
    public FeatureBrandClickEvent(final String sku, YMKFeatures.EventFeature eventFeature) {
        super("YMK_Click_FeatureRoom_Brand_Icon");
        Map<String, String> params = new HashMap<>();
        params.put("sku_guid", sku == null ? "Perfect Style" : sku);
        params.put("FeatureName", eventFeature.getName());
        params.put("ver", "1");
        addCommonParams(params);
    }
}
