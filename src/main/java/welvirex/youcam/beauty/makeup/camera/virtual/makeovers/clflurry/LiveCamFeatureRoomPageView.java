/*
 * Builds the YMK_LiveCam_PageView_FeatureRoom event from the feature's name, tagged ver 2.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamFeatureRoomPageView extends FlurryEvent {

    public LiveCamFeatureRoomPageView(YMKFeatures.EventFeature eventFeature) {

        super("YMK_LiveCam_PageView_FeatureRoom");

        Map<String, String> params = new HashMap<>();
        // The key here is lowercase "feature_name", unlike the "FeatureName" key used by
        // FeatureRoomPageView.
        params.put("feature_name", eventFeature.getName());
        params.put("ver", "2");
        addCommonParams(params);
    }
}
