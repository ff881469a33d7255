// Stand-in for the maker's com.pf.common.utility.AppInfoUtils: locale codes.
package com.pf.common.utility;

import java.util.Locale;

public final class AppInfoUtils {
    private AppInfoUtils() {
    }

    public static String toLocaleCode(Locale locale) {
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }
}
