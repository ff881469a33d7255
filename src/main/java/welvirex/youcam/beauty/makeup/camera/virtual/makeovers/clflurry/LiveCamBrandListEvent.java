/*
 * Builds the YMK_Impression_LiveCam_Brand_List event from brand counts and a vendor-to-customer
 * map, formatted into one string, plus the feature name.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandListEvent extends FlurryEvent {

    public LiveCamBrandListEvent(final Map<String, Integer> brandCount, final Map<String, String> vendorCustomerMap, YMKFeatures.EventFeature eventFeature) {

        super("YMK_Impression_LiveCam_Brand_List");

        Map<String, String> params = new HashMap<String, String>();
        String vendorCustomerMapString =
            VendorCustomerFormatter.format(brandCount, vendorCustomerMap);
        // vendor_customer is omitted when the formatted string is null or empty, but FeatureName
        // and ver are always added.
        if (vendorCustomerMapString != null && !vendorCustomerMapString.isEmpty()) {
            params.put("vendor_customer", vendorCustomerMapString);
        }

        // eventFeature must not be null here, since getName() is called on it.
        params.put("FeatureName", eventFeature.getName());

        params.put("ver", "5");

        addCommonParams(params);
    }
}
