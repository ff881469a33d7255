/*
 * Builds the YMK_Impression_SkinCare_Product_Detail event, tagged ver 1, from a skin-care feature
 * name and a guid; skinCareFeatureName must be non-null because getName() is called on it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class SkinCareProductDetailEvent extends FlurryEvent {

    public SkinCareProductDetailEvent(final SkinCareFeatureName skinCareFeatureName,
                                      final String         guid) {

        super("YMK_Impression_SkinCare_Product_Detail");

        Map<String, String> params = new HashMap<>();
        params.put("FeatureName", skinCareFeatureName.getName());
        params.put("guid", guid);
        params.put("ver", "1");
        addCommonParams(params);
    }
}
