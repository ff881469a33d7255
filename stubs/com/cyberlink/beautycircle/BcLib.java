// Stand-in for the maker's community library entry, com.cyberlink.beautycircle.BcLib: what the app
// asks about it. Its server and version are those it was started with (SdkInitializer); messaging
// and sign-in need the community service, which can't be had here.
package com.cyberlink.beautycircle;

import android.app.Activity;

import com.cyberlink.beautycircle.model.SdkConfig;
import com.cyberlink.beautycircle.utility.SdkInitializer;

public final class BcLib {

    private BcLib() {
    }

    public static String getServerName() {
        SdkConfig config = SdkInitializer.getConfig();
        return config == null || config.communityServer == null ? "" : config.communityServer;
    }

    public static String getVersionName() {
        SdkConfig config = SdkInitializer.getConfig();
        return config == null || config.sdkVersion == null ? "" : config.sdkVersion;
    }

    public static boolean isMessagingEnabled() {
        return false;
    }

    /** Readies the sign-in pages; there are none here. */
    public static void prepareLogin() {
    }

    /** The community server is the one the app's init named; there is no other to pick. */
    public static void showServerPicker(Activity activity, Runnable onChanged) {
    }
}
