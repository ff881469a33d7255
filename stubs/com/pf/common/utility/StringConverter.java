// Stand-in for the maker's com.pf.common.utility.StringConverter: text made safe for an event parameter
// (trimmed, control characters dropped; null gives "").
package com.pf.common.utility;

public final class StringConverter {
    private StringConverter() {
    }

    public static String convert(String text) {
        return text == null ? "" : text.replaceAll("\\p{Cntrl}", "").trim();
    }
}
