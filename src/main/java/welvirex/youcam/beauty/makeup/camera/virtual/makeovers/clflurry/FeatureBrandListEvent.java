package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;
import java.util.HashMap;
import java.util.Map;

/**
 * The brands shown in a list (by name, with how often each was shown).
 */
public class FeatureBrandListEvent extends FlurryEvent {
    public FeatureBrandListEvent(final Map<Long, Integer> idCounts, final Map<String, Integer> nameCounts, final Map<String, String> nameValues, YMKFeatures.EventFeature eventFeature) {
        this("YMK_Impression_FeatureRoom_Brand_List", idCounts, nameCounts, nameValues, eventFeature);
    }

    /** A list of the feature room under its event name (FeatureSkuListEvent: the products). */
    FeatureBrandListEvent(String name, Map<Long, Integer> idCounts, Map<String, Integer> nameCounts, Map<String, String> nameValues, YMKFeatures.EventFeature eventFeature) {
        super(name);
        Map<String, String> params = new HashMap<>();
        String vendorCustomer = VendorCustomerFormatter.format(nameCounts, nameValues);
        if (!vendorCustomer.isEmpty()) {
            params.put("vendor_customer", vendorCustomer);
        }
        params.put("count", String.valueOf(idCounts.size()));
        params.put("FeatureName", eventFeature.getName());
        params.put("ver", "1");
        addCommonParams(params);
    }
}
