/*
 * Decides whether the live camera and its runtime features may run, from RAM size, blacklist and
 * restriction checks, OS level and a quick-launch switch, and whether the device counts as low
 * spec. isSupportedDevice and canUseRuntimeFeature each recompute their answer on every call.
 * initLowSpecFlag stores its result in a static field that isLowSpec only reads, so isLowSpec
 * returns false until initLowSpecFlag has run.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.os.Build;

import com.pf.common.android.DeviceUtils;
import com.pf.makeupcam.utility.DeviceFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class CameraFeatureFlags {
    private static boolean lowSpec;

    public static boolean isSupportedDevice() {
        boolean ramQualify;
        Integer ram = Globals.getRamSize();
        // A null RAM size, or one below 1000000 in the unit Globals.getRamSize reports,
        // disqualifies the device; canUseRuntimeFeature applies the same threshold.
        if (ram == null || ram.intValue() < 1000000) {
            ramQualify = false;
        } else {
            ramQualify = true;
        }
        if (DeviceFeatures.hasNativeSupport && !DeviceFeatures.isBlacklisted() && ramQualify) {
            return true;
        }
        return false;
    }

    public static boolean canUseRuntimeFeature() {
        boolean ramQualify;
        Integer ram = Globals.getRamSize();
        if (ram == null || ram.intValue() < 1000000) {
            ramQualify = false;
        } else {
            ramQualify = true;
        }
        // Any one of these five conditions gives false; a device on API 23 or later that passes
        // the list and RAM checks is still refused when quick launch is force-disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || DeviceFeatures.isBlacklisted() || DeviceFeatures.isRestricted() || !ramQualify || QuickLaunchPreferenceHelper.QuickLaunchFlags.isForceDisabled()) {
            return false;
        }
        return true;
    }

    public static void initLowSpecFlag() {
        boolean isLow = true;
        boolean quickLaunch = QuickLaunchPreferenceHelper.QuickLaunchHelper.isBenchmarkDone();
        float initialZoomLevel;
        if (PreferenceHelper.getBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false)) {
            initialZoomLevel = QuickLaunchPreferenceHelper.QuickLaunchHelper.getBackCameraLevel();
        } else {
            initialZoomLevel = QuickLaunchPreferenceHelper.QuickLaunchHelper.getFrontCameraLevel();
        }
        // Once the benchmark is done, its level alone decides: 7.5 keeps low spec, while 10.0 or
        // more, or NaN (the comparison is then false), clears it.
        if (quickLaunch) {
            if (!(initialZoomLevel < 10.0f)) {
                isLow = false;
            }
            lowSpec = isLow;
            return;
        }
        // Without a benchmark the CPU maximum frequency decides; a null reading or one above
        // 1500000 clears the flag, so only a known 1500000 or less keeps it set.
        Integer cpuSpeed = DeviceUtils.getCpuMaxFrequency();
        if (cpuSpeed == null || cpuSpeed.intValue() > 1500000) {
            isLow = false;
        }
        lowSpec = isLow;
    }

    public static boolean isLowSpec() {
        return lowSpec;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
