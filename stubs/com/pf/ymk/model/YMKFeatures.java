// Stand-in for the maker's com.pf.ymk.model.YMKFeatures: feature names reported in analytics events.
package com.pf.ymk.model;

public final class YMKFeatures {
    private YMKFeatures() {
    }

    /** The feature an event reports: the sub type's where it has one, else the mode's. */
    public static EventFeature getEventFeature(BeautyMode mode, ItemSubType subType) {
        return subType != null && subType != ItemSubType.NONE ? subType.toEventFeature() : mode.getEventFeature();
    }

    public enum EventFeature {
        Looks, LipColor, Blush, Foundation, FaceHighlight, FaceContourPattern, EyeShadow, EyeLiner,
        Eyelashes, FakeEyelashes, Eyebrows, EyeColor, ShineRemoval, Mustache, FaceReshaper, EyeEnlarger,
        EyeBagRemoval, DoubleEyelid, Wig, TeethWhitener, SkinSmoothener, RedEyeRemoval, NoseEnhance,
        Necklace, Hat, HairDye, HairBand, FaceArt, EyeSparkle, Earrings, BlemishRemoval, EyeWear;

        public String getName() {
            return name();
        }
    }
}
