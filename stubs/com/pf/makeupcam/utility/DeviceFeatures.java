// Stand-in for the maker's com.pf.makeupcam.utility.DeviceFeatures: camera facts of the device
// (read from android.hardware.Camera) and the live engine's benchmark levels.
package com.pf.makeupcam.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.WindowManager;

import com.pf.common.AppContext;
import com.pf.pfcamera.size.PreviewSize;


public final class DeviceFeatures {

    /** Whether the live engine's native part runs here: the stand-in engine always does. */
    public static final boolean hasNativeSupport = true;

    private DeviceFeatures() {
    }

    public static void init(Context context) {
    }

    public static boolean isCameraSupported() {
        return AppContext.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Devices known not to run the live engine: none in this build. */
    public static boolean isBlacklisted() {
        return false;
    }

    public static boolean isRestricted() {
        return false;
    }

    /** The first camera facing the given way, or -1. */
    public static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    public static int getFacing(int cameraId) {
        return getCameraInfo(cameraId).facing;
    }

    /** The preview rotation for a display rotation (Surface.ROTATION_*), as Camera.setDisplayOrientation wants it. */
    public static int getDisplayOrientation(int displayRotation, int cameraId) {
        int degrees = displayRotation * 90;
        Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    public static boolean supportsAutoFocus(Camera.Parameters parameters) {
        return parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public static boolean supportsContinuousPicture(Camera.Parameters parameters) {
        return parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    /** Keeps the screen on and at full brightness while a camera shows. */
    public static void applyScreenSettings(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Crops an NV21 frame to the rectangle (even coordinates) in place, as the cameras read it back from their buffer. */
    public static byte[] cropNV21(byte[] data, int width, int height, android.graphics.Rect rect) {
        int left = rect.left & ~1;
        int top = rect.top & ~1;
        int w = rect.width() & ~1;
        int h = rect.height() & ~1;
        byte[] out = data;
        for (int row = 0; row < h; row++) {
            System.arraycopy(data, (top + row) * width + left, out, row * w, w);
        }
        for (int row = 0; row < h / 2; row++) {
            System.arraycopy(data, width * height + (top / 2 + row) * width + left, out, w * h + row * w, w);
        }
        return out;
    }

    /** The engine's estimate for one camera (1 front, 0 back) at the measured GPU fps and area. */
    public static LiveMakeupBenchmark.Result estimateBenchmark(int facing, float fps, float area) {
        int side = (int) Math.sqrt(area);
        return new LiveMakeupBenchmark.Result(new PreviewSize(side, side), fps, fps >= 30 ? 2 : fps >= 15 ? 1 : 0);
    }

    public static int getScore(LiveMakeupBenchmark.Result result) {
        return result.performanceLevel;
    }
}
