// Stand-in for the maker's com.pf.common.text.StringHelper: text with surrounding white space removed; null gives "".
package com.pf.common.text;

public final class StringHelper {
    private StringHelper() {
    }

    public static String clean(String text) {
        return text == null ? "" : text.trim();
    }
}
