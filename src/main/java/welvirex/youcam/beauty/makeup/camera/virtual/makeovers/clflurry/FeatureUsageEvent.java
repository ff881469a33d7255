package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * A photo-edit feature was used (an accessory put on, lashes applied...).
 */
public class FeatureUsageEvent extends FlurryEvent {
    public FeatureUsageEvent(YMKFeatures.EventFeature feature) {
        super("YMK_Feature_Usage", "1");
        final Map<String, String> params = defaultParams();
        params.put("feature", feature.getName());
        addCommonParams(params);
    }
}
