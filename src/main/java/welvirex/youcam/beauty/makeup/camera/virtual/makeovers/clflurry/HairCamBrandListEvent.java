/*
 * Builds the YMK_Impression_HairCam_Brand_List event from per-brand counts and a
 * vendor-to-customer map, which VendorCustomerFormatter turns into one string.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandListEvent extends FlurryEvent {

    public HairCamBrandListEvent(final Map<String, Integer> brandCount, final Map<String, String> vendorCustomerMap) {

        super("YMK_Impression_HairCam_Brand_List");

        Map<String, String> params = new HashMap<String, String>();
        String vendorCustomerMapString =
            VendorCustomerFormatter.format(brandCount, vendorCustomerMap);
        // The vendor_customer key is left out entirely when the formatter returns null or an empty
        // string, so the event then carries only ver.
        if (vendorCustomerMapString != null && !vendorCustomerMapString.isEmpty()) {
            params.put("vendor_customer", vendorCustomerMapString);
        }

        params.put("ver", "2");

        addCommonParams(params);
    }
}
