// Stand-in for the maker's com.cyberlink.clrtc.util.DeviceCapability: the video-call library's list
// of devices it may rely on. Video calls are not rebuilt here, so the list is not read.
package com.cyberlink.clrtc.util;

import android.content.Context;

public final class DeviceCapability {

    private DeviceCapability() {
    }

    public static void init(Context context, int rawDevicesList) {
    }
}
