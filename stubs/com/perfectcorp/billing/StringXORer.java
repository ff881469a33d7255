// Stand-in for the maker's com.perfectcorp.billing.StringXORer. Nothing in the app encodes with it,
// so a stored value is kept as it came and decoding hands it back unchanged.
package com.perfectcorp.billing;

public final class StringXORer {

    public static final String DEFAULT_KEY = "";

    private StringXORer() {
    }

    public static String decode(String value, String key) {
        return value;
    }
}
