/*
 * Builds the all-features click event. The base constructor puts the feature text into
 * defaultParams() of a version "1" event and hands the map to addCommonParams. FeatureClickEvent
 * takes either an edit feature, sent by its getName(), or a promoted one, sent by its lowercase
 * name.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * A tap on a feature of the photo-edit menu, or on one of the promoted features beside them.
 */
public class YMKAllFeaturesClicksEvent extends FlurryEvent {
    public enum PromotionFeature {
        NAILS("nails"),
        FUN_CAM("fun_cam"),
        COVER_GIRL("cover_girl");

        final String name;

        PromotionFeature(String name) {
            this.name = name;
        }
    }

    /**
     * This constructor is package-private, so outside the package only FeatureClickEvent creates
     * the event.
     */
    YMKAllFeaturesClicksEvent(String feature) {
        super("YMK_All_Features_Clicks", "1");
        Map<String, String> params = defaultParams();
        params.put("feature", feature);
        addCommonParams(params);
    }

    public static final class FeatureClickEvent extends YMKAllFeaturesClicksEvent {
        public FeatureClickEvent(YMKFeatures.EventFeature feature) {
            super(feature.getName());
        }

        public FeatureClickEvent(PromotionFeature feature) {
            super(feature.name);
        }
    }
}
