// Stand-in for the maker's com.pf.ymk.model.YMKFeatures: feature names reported in analytics events.
package com.pf.ymk.model;

import java.util.Locale;

public final class YMKFeatures {
    private YMKFeatures() {
    }

    public enum EventFeature {
        Looks, LipColor, Blush, Foundation, FaceHighlight, FaceContourPattern, EyeShadow, EyeLiner,
        Eyelashes, FakeEyelashes, Eyebrows, EyeColor, ShineRemoval, Mustache, FaceReshaper, EyeEnlarger,
        EyeBagRemoval, DoubleEyelid, Wig, TeethWhitener, SkinSmoothener, RedEyeRemoval, NoseEnhance,
        Necklace, Hat, HairDye, HairBand, FaceArt, EyeSparkle, Earrings, BlemishRemoval, EyeWear;

        public String getName() {
            return name();
        }

        /** The name the live camera's categories give the feature (LiveCategoryCtrl.LiveCategory). */
        public String getLiveCamName() {
            switch (this) {
                case Eyelashes:
                    return "mascara";
                case FakeEyelashes:
                    return "eyelashes";
                case FaceHighlight:
                    return "highlight";
                case FaceContourPattern:
                    return "contour";
                case HairDye:
                    return "haircolor";
                default:
                    return name().toLowerCase(Locale.US);
            }
        }
    }

    /** The feature of a mode; face contour and eyelash items report their sub type's feature. */
    public static EventFeature getEventFeature(BeautyMode mode, ItemSubType subType) {
        return mode != BeautyMode.FACE_CONTOUR && mode != BeautyMode.EYE_LASHES || subType == null
                ? mode.getEventFeature() : subType.toEventFeature();
    }
}
