// Stand-in for the maker's com.pf.common.utility.DateUtils2: the app's locale (a chosen language, else the system's).
package com.pf.common.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

public final class DateUtils2 {
    private static Locale appLocale;

    private DateUtils2() {
    }

    public static Locale getSystemLocale() {
        return Locale.getDefault();
    }

    public static Locale getAppLocale() {
        return appLocale;
    }

    public static Locale getLocale() {
        return appLocale != null ? appLocale : getSystemLocale();
    }

    /** The locale as "language_COUNTRY", as the servers take it. */
    public static String getLocaleCode() {
        return AppInfoUtils.toLocaleCode(getLocale());
    }

    public static boolean isChinaRegion() {
        return Locale.CHINA.getCountry().equals(getLocale().getCountry());
    }

    /** Sets the app's language ("" or null for the system's) on the context's resources. */
    public static void apply(Context context, String language, boolean updateDefault) {
        appLocale = TextUtils.isEmpty(language) ? null : Locale.forLanguageTag(language.replace('_', '-'));
        Locale locale = getLocale();
        if (updateDefault) {
            Locale.setDefault(locale);
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}
