// Stand-in for the maker's com.pf.ymk.model.MakeupMode: the makeup categories.
package com.pf.ymk.model;

public enum MakeupMode {
    UNDEFINED, LOOKS, FACE, EYE, MOUTH, WIG, ACCESSORY;

    /** The category named {@code type} (any case); UNDEFINED when unknown. */
    public static MakeupMode fromType(String type) {
        for (MakeupMode mode : values()) {
            if (mode.name().equalsIgnoreCase(type)) {
                return mode;
            }
        }
        return UNDEFINED;
    }
}
