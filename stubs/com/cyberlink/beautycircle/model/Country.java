// Stand-in for the maker's com.cyberlink.beautycircle.model.Country: a country, by the locale whose
// country it is, named in a display language.
package com.cyberlink.beautycircle.model;

import java.util.Locale;

public class Country {

    private final Locale locale;
    private final Locale displayLocale;

    public Country(Locale locale, Locale displayLocale) {
        this.locale = locale;
        this.displayLocale = displayLocale;
    }

    /** The ISO country code, such as "US". */
    public String getCode() {
        return locale.getCountry();
    }

    public Locale getLocale() {
        return locale;
    }

    public String getName() {
        return locale.getDisplayCountry(displayLocale);
    }

    @Override
    public String toString() {
        return getName();
    }
}
