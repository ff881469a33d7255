// Stand-in for the maker's com.cyberlink.clrtc.util.DeviceCapability.
package com.cyberlink.clrtc.util;

public class DeviceCapability {
}
