// Stand-in for the maker's com.cyberlink.beautycircle.utility.EuCountry: whether a country is in the
// European Union.
package com.cyberlink.beautycircle.utility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class EuCountry {

    private static final Set<String> EU = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE"));

    private EuCountry() {
    }

    public static boolean isEU(String countryCode) {
        return countryCode != null && EU.contains(countryCode.toUpperCase(Locale.US));
    }
}
