// Stand-in for the maker's com.pf.common.utility.UserIdProvider: the ids the SKU server keys its data by.
package com.pf.common.utility;

public final class UserIdProvider {
    private UserIdProvider() {
    }

    /** The id under which the SKU data of this user is kept: the locale code. */
    public static String getUserId() {
        return getLocaleCode();
    }

    public static String getLanguage() {
        return getLocaleCode();
    }

    public static String getLocaleCode() {
        return DateUtils2.getLocaleCode();
    }
}
