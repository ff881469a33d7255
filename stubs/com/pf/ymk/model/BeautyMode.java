// Stand-in for the maker's com.pf.ymk.model.BeautyMode: the makeup and beautifier features, each with
// the SKU feature type, analytics feature and makeup category that the app looks up through it.
package com.pf.ymk.model;

import java.util.ArrayList;
import java.util.List;

import com.pf.ymk.model.SkuBeautyMode.FeatureType;
import com.pf.ymk.model.YMKFeatures.EventFeature;

/**
 * Each constant fixes a SKU feature type, an analytics feature, a makeup category and a beautifier
 * flag, and the lookups here read only those. valueOfDeepLinkType compares each constant's deep
 * link type with the argument, ignoring case and skipping UNDEFINED, and returns UNDEFINED when
 * none matches; for example, "lipstick" gives LIP_STICK and "wig" gives WIG. getSkuFeatures keeps
 * the constants whose feature type is not UNDEFINED. Beautifier constants and UNDEFINED return
 * false from hasGeneralSetting and shouldBeSavedToLook. The cache mode is the ordinal, so
 * reordering the constants changes it.
 */
public enum BeautyMode {
    UNDEFINED(FeatureType.UNDEFINED, EventFeature.Looks, MakeupMode.UNDEFINED, false),
    LIP_STICK(FeatureType.LIPSTICK, EventFeature.LipColor, MakeupMode.MOUTH, false),
    BLUSH(FeatureType.BLUSH, EventFeature.Blush, MakeupMode.FACE, false),
    EYE_SHADOW(FeatureType.EYE_SHADOW, EventFeature.EyeShadow, MakeupMode.EYE, false),
    EYE_LINES(FeatureType.EYE_LINE, EventFeature.EyeLiner, MakeupMode.EYE, false),
    EYE_LASHES(FeatureType.EYE_LASH, EventFeature.Eyelashes, MakeupMode.EYE, false),
    EYE_BROW(FeatureType.EYE_BROW, EventFeature.Eyebrows, MakeupMode.EYE, false),
    EYE_CONTACT(FeatureType.EYE_CONTACT, EventFeature.EyeColor, MakeupMode.EYE, false),
    SKIN_TONER(FeatureType.SKIN_TONE, EventFeature.Foundation, MakeupMode.FACE, false),
    FACE_CONTOUR(FeatureType.FACE_CONTOUR_PATTERN, EventFeature.FaceContourPattern, MakeupMode.FACE, false),
    FACE_ART(FeatureType.UNDEFINED, EventFeature.FaceArt, MakeupMode.FACE, false),
    FACE_ART_LAYER_2(FeatureType.UNDEFINED, EventFeature.FaceArt, MakeupMode.FACE, false),
    MUSTACHE(FeatureType.UNDEFINED, EventFeature.Mustache, MakeupMode.FACE, false),
    HAIR_DYE(FeatureType.HAIR_DYE, EventFeature.HairDye, MakeupMode.WIG, false),
    WIG(FeatureType.UNDEFINED, EventFeature.Wig, MakeupMode.WIG, false),
    EYE_WEAR(FeatureType.UNDEFINED, EventFeature.EyeWear, MakeupMode.ACCESSORY, false),
    HAT(FeatureType.UNDEFINED, EventFeature.Hat, MakeupMode.ACCESSORY, false),
    HAIR_BAND(FeatureType.UNDEFINED, EventFeature.HairBand, MakeupMode.ACCESSORY, false),
    NECKLACE(FeatureType.UNDEFINED, EventFeature.Necklace, MakeupMode.ACCESSORY, false),
    EARRINGS(FeatureType.UNDEFINED, EventFeature.Earrings, MakeupMode.ACCESSORY, false),
    DOUBLE_EYELID(FeatureType.UNDEFINED, EventFeature.DoubleEyelid, MakeupMode.EYE, true),
    FACE_RESHAPER(FeatureType.UNDEFINED, EventFeature.FaceReshaper, MakeupMode.FACE, true),
    EYE_ENLARGER(FeatureType.UNDEFINED, EventFeature.EyeEnlarger, MakeupMode.EYE, true),
    TEETH_WHITENER(FeatureType.UNDEFINED, EventFeature.TeethWhitener, MakeupMode.MOUTH, true),
    BLEMISH_REMOVAL(FeatureType.UNDEFINED, EventFeature.BlemishRemoval, MakeupMode.FACE, true),
    SKIN_SMOOTHER(FeatureType.UNDEFINED, EventFeature.SkinSmoothener, MakeupMode.FACE, true),
    SHINE_REMOVAL(FeatureType.UNDEFINED, EventFeature.ShineRemoval, MakeupMode.FACE, true),
    RED_EYE_REMOVAL(FeatureType.UNDEFINED, EventFeature.RedEyeRemoval, MakeupMode.EYE, true),
    EYE_SPARKLE(FeatureType.UNDEFINED, EventFeature.EyeSparkle, MakeupMode.EYE, true),
    EYE_BAG_REMOVAL(FeatureType.UNDEFINED, EventFeature.EyeBagRemoval, MakeupMode.EYE, true),
    CONTOUR_NOSE(FeatureType.UNDEFINED, EventFeature.NoseEnhance, MakeupMode.FACE, true);

    private final FeatureType featureType;
    private final EventFeature eventFeature;
    private final MakeupMode makeupMode;
    private final boolean beautifier;

    BeautyMode(FeatureType featureType, EventFeature eventFeature, MakeupMode makeupMode, boolean beautifier) {
        this.featureType = featureType;
        this.eventFeature = eventFeature;
        this.makeupMode = makeupMode;
        this.beautifier = beautifier;
    }

    /** The mode whose deep link type (its SKU feature type, else its lower-case name) is {@code type}. */
    public static BeautyMode valueOfDeepLinkType(String type) {
        for (BeautyMode mode : values()) {
            if (mode != UNDEFINED && mode.getDeepLinkType().equalsIgnoreCase(type)) {
                return mode;
            }
        }
        return UNDEFINED;
    }

    /** The engine's makeup cache mode of the feature: the cache an apply of it makes is kept under it. */
    public int getMakeupCacheMode() {
        return ordinal();
    }

    /** The modes that take SKU products. */
    public static List<BeautyMode> getSkuFeatures() {
        List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : values()) {
            if (mode.featureType != FeatureType.UNDEFINED) {
                modes.add(mode);
            }
        }
        return modes;
    }

    public String getDeepLinkType() {
        return featureType != FeatureType.UNDEFINED ? featureType.toString() : name().toLowerCase(java.util.Locale.US);
    }

    public FeatureType getFeatureType() {
        return featureType;
    }

    public EventFeature getEventFeature() {
        return eventFeature;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    public boolean isAccessory() {
        return makeupMode == MakeupMode.ACCESSORY;
    }

    /** Makeup features have templates (general settings); beautifier sliders do not. */
    public boolean hasGeneralSetting() {
        return this != UNDEFINED && !beautifier;
    }

    public boolean shouldBeSavedToLook() {
        return this != UNDEFINED && !beautifier;
    }
}
