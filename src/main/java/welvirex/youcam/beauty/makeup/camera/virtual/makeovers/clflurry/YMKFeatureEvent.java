package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * A makeup feature was chosen from its live or photo-edit panel.
 */
public class YMKFeatureEvent extends FlurryEvent {
    public YMKFeatureEvent(YMKFeatures.EventFeature feature) {
        super("YMK_Feature", "1");
        final Map<String, String> params = defaultParams();
        params.put("feature", feature.getName());
        addCommonParams(params);
    }
}
