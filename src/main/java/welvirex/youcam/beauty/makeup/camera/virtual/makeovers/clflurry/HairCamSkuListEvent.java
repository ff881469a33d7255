package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * The products shown in a list (by name, with how often each was shown).
 */
public class HairCamSkuListEvent extends FlurryEvent {
    public HairCamSkuListEvent(final Map<String, Integer> nameCounts, final Map<String, String> nameValues) {
        super("YMK_Impression_HairCam_SKU_List");
        Map<String, String> params = new HashMap<>();
        String vendorCustomer = VendorCustomerFormatter.format(nameCounts, nameValues);
        if (!vendorCustomer.isEmpty()) {
            params.put("vendor_customer", vendorCustomer);
        }

        params.put("ver", "1");
        addCommonParams(params);
    }
}
