// Stand-in for the maker's com.pf.ymk.model.SkuBeautyMode: SKU feature types and modes; their
// toString() is the SKU type name that the server and deep links use.
package com.pf.ymk.model;

import java.util.Locale;

public final class SkuBeautyMode {
    private SkuBeautyMode() {
    }

    public enum FeatureType {
        UNDEFINED, DEFAULT, LIPSTICK, BLUSH, EYE_SHADOW, EYE_LINE, EYE_LASH, EYE_BROW, EYE_CONTACT,
        SKIN_TONE, SKIN_CARE, FACE_CONTOUR_PATTERN, HAIR_DYE;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }

        /** The type's key for SKU names and images: its SKU type name. */
        public String getKey() {
            return toString();
        }
    }

    /** A SKU feature: its type and, where one type has several, the sub type. */
    public enum FeatureMode {
        LIPSTICK(FeatureType.LIPSTICK, ItemSubType.NONE),
        BLUSH(FeatureType.BLUSH, ItemSubType.NONE),
        EYE_SHADOW(FeatureType.EYE_SHADOW, ItemSubType.NONE),
        EYE_LINE(FeatureType.EYE_LINE, ItemSubType.NONE),
        EYE_LASHES(FeatureType.EYE_LASH, ItemSubType.EYELASHES),
        MASCARA(FeatureType.EYE_LASH, ItemSubType.MASCARA),
        EYE_BROW(FeatureType.EYE_BROW, ItemSubType.NONE),
        EYE_CONTACT(FeatureType.EYE_CONTACT, ItemSubType.NONE),
        SKIN_TONE(FeatureType.SKIN_TONE, ItemSubType.NONE),
        FACE_CONTOUR_PATTERN(FeatureType.FACE_CONTOUR_PATTERN, ItemSubType.CONTOUR),
        FACE_HIGHLIGHT(FeatureType.FACE_CONTOUR_PATTERN, ItemSubType.HIGHLIGHT),
        HAIR_DYE(FeatureType.HAIR_DYE, ItemSubType.NONE);

        private final FeatureType featureType;
        private final ItemSubType subType;

        FeatureMode(FeatureType featureType, ItemSubType subType) {
            this.featureType = featureType;
            this.subType = subType;
        }

        public FeatureType getFeatureType() {
            return featureType;
        }

        public ItemSubType getSubType() {
            return subType;
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }
    }
}
