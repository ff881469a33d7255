/*
 * Collects the brand-select parameters in the Builder's map. The Builder's constructor puts the
 * feature name and version, setCounts adds the shown brands, and forSku or forSkuSet fills
 * sku_guid. send() then wraps the map in a new event and sends it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * A brand chosen from the brand list: a product or the brand's product set, with the brands that
 * were shown.
 */
public class FeatureBrandSelectEvent extends FlurryEvent {
    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(YMKFeatures.EventFeature eventFeature) {
            params.put("FeatureName", eventFeature.getName());
            params.put("ver", "1");
        }

        /**
         * vendor_customer is put even when the formatter returns empty text, unlike the list
         * events. For example, empty counts give vendor_customer = "".
         */
        public Builder setCounts(Map<String, Integer> nameCounts, Map<String, String> nameValues) {
            params.put("vendor_customer", VendorCustomerFormatter.format(nameCounts, nameValues));
            return this;
        }

        /**
         * forSku and forSkuSet write the same key, so whichever is called last wins.
         */
        public Builder forSku(String skuGuid) {
            params.put("sku_guid", skuGuid);
            return this;
        }

        public Builder forSkuSet() {
            params.put("sku_guid", "sku_set");
            return this;
        }

        public void send() {
            new FeatureBrandSelectEvent(params).send();
        }
    }

    private FeatureBrandSelectEvent(Map<String, String> params) {
        super("YMK_Click_FeatureRoom_Brand_Select");
        addCommonParams(params);
    }
}
