// Stand-in for the maker's com.pf.ymk.model.ItemSubType: sub types of a SKU item (face contour
// highlight/contour, eyelashes/mascara), named as the SKU data names them.
package com.pf.ymk.model;

import java.util.Locale;

public enum ItemSubType {
    NONE(null),
    HIGHLIGHT(YMKFeatures.EventFeature.FaceHighlight),
    CONTOUR(YMKFeatures.EventFeature.FaceContourPattern),
    HIGHLIGHT_CONTOUR(YMKFeatures.EventFeature.FaceContourPattern),
    EYELASHES(YMKFeatures.EventFeature.FakeEyelashes),
    MASCARA(YMKFeatures.EventFeature.Eyelashes);

    private final YMKFeatures.EventFeature eventFeature;

    ItemSubType(YMKFeatures.EventFeature eventFeature) {
        this.eventFeature = eventFeature;
    }

    /** The sub type named {@code name} for {@code mode}; NONE when the name is unknown or empty. */
    public static ItemSubType fromName(BeautyMode mode, String name) {
        for (ItemSubType type : values()) {
            if (type != NONE && type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NONE;
    }

    public String getName() {
        return this == NONE ? "" : name().toLowerCase(Locale.US);
    }

    public YMKFeatures.EventFeature toEventFeature() {
        return eventFeature;
    }
}
