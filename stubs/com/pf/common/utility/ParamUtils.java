// Stand-in for the maker's com.pf.common.utility.ParamUtils: a parameter, or the default when it is null or empty.
package com.pf.common.utility;

public final class ParamUtils {
    private ParamUtils() {
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
