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
    }

    public enum FeatureMode {
        LIPSTICK, BLUSH, EYE_SHADOW, EYE_LINE, EYE_LASHES, MASCARA, EYE_BROW, EYE_CONTACT, SKIN_TONE,
        FACE_CONTOUR_PATTERN, FACE_HIGHLIGHT, HAIR_DYE;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }
    }
}
