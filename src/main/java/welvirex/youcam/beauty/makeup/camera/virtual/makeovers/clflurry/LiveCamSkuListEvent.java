/*
 * Builds the live-camera product impression event. The shown names, their values and their counts
 * become "name:value:count" entries, followed by the feature name and version "1", and the map
 * goes to addCommonParams.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;
import java.util.HashMap;
import java.util.Map;

/**
 * The products shown in a list (by name, with how often each was shown).
 */
public class LiveCamSkuListEvent extends FlurryEvent {
    public LiveCamSkuListEvent(final Map<String, Integer> nameCounts, final Map<String, String> nameValues, YMKFeatures.EventFeature eventFeature) {
        super("YMK_Impression_LiveCam_SKU_List");
        Map<String, String> params = new HashMap<>();
        String vendorCustomer = VendorCustomerFormatter.format(nameCounts, nameValues);
        // The key is left out when the text is empty. For example, {"A"=2} with value "x" gives
        // "A:x:2".
        if (!vendorCustomer.isEmpty()) {
            params.put("vendor_customer", vendorCustomer);
        }

        params.put("FeatureName", eventFeature.getName());
        params.put("ver", "1");
        addCommonParams(params);
    }
}
