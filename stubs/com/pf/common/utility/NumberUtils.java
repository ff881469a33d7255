// Stand-in for the maker's com.pf.common.utility.NumberUtils: number parsing that gives 0 for text that is not a number.
package com.pf.common.utility;

public final class NumberUtils {
    private NumberUtils() {
    }

    public static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }
}
