// Stand-in for the maker's com.pf.common.android.DeviceUtils: memory, CPU, screen and network facts of the device.
package com.pf.common.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

import com.pf.common.AppContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;

public final class DeviceUtils {
    private static final long HIGH_END_RAM_KB = 3L * 1024 * 1024;

    private DeviceUtils() {
    }

    /** Total RAM in KB, or null when unknown. */
    public static Integer getTotalRamKb() {
        ActivityManager manager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.totalMem > 0 ? (int) (info.totalMem / 1024) : null;
    }

    public static boolean isHighEnd() {
        Integer ram = getTotalRamKb();
        return ram != null && ram >= HIGH_END_RAM_KB;
    }

    public static boolean isTablet() {
        Configuration configuration = AppContext.getContext().getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    /** The highest CPU frequency in kHz, or null when it can't be read. */
    public static Integer getCpuMaxFrequency() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            return Integer.valueOf(reader.readLine().trim());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The wlan0 hardware address as "aa:bb:...", or "" when there is none. */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if ("wlan0".equals(nif.getName()) && mac != null) {
                    StringBuilder builder = new StringBuilder();
                    for (byte b : mac) {
                        builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    }
                    return builder.toString();
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }
}
