/*
 * Builds the YMK_PageView_FeatureRoom event, tagged ver 5, from the feature's name.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureRoomPageView extends FlurryEvent {

    public FeatureRoomPageView(YMKFeatures.EventFeature eventFeature) {

        super("YMK_PageView_FeatureRoom");

        Map<String, String> params = new HashMap<>();
        // Calls getName() on eventFeature, so a null feature throws here.
        params.put("FeatureName", eventFeature.getName());
        params.put("ver", "5");
        addCommonParams(params);
    }
}
