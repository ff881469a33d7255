// Stand-in for the maker's com.perfectcorp.billing.KeyObfuscator. The app's keys are kept hidden
// and stay so: this stand-in decodes nothing, it hands back what it is given.
package com.perfectcorp.billing;

public final class KeyObfuscator {

    public static final String SALT = "";

    private KeyObfuscator() {
    }

    public static String unobfuscate(String value, String salt) {
        return value;
    }
}
