/*
 * Sends the "YMK_Feature_Eye_Clicks" analytics event, with the clicked feature's name as the only
 * parameter.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class EyeFeatureEvent extends FlurryEvent {

    public EyeFeatureEvent(YMKFeatures.EventFeature feature) {
        super("YMK_Feature_Eye_Clicks");
        final Map<String, String> params = new HashMap<>();
        params.put("FeatureName", feature.getName());
        addCommonParams(params);
    }
}
