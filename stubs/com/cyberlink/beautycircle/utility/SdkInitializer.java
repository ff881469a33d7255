// Stand-in for the maker's com.cyberlink.beautycircle.utility.SdkInitializer: keeps the settings the
// app starts the community library with.
package com.cyberlink.beautycircle.utility;

import com.cyberlink.beautycircle.model.SdkConfig;

public final class SdkInitializer {

    private static volatile SdkConfig config;

    private SdkInitializer() {
    }

    public static void init(SdkConfig sdkConfig) {
        config = sdkConfig;
    }

    /** The settings, or null before init. */
    public static SdkConfig getConfig() {
        return config;
    }
}
