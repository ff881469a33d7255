// Stand-in for the maker's com.pf.cameraview.utils.CameraUtils: the camera view's settings.
package com.pf.cameraview.utils;

import android.app.Activity;
import android.hardware.Camera;

public final class CameraUtils {

    private CameraUtils() {
    }

    /** The camera to open: the back camera, as the view's default. */
    public static final class CameraConfig {
        public final int facing;

        CameraConfig(int facing) {
            this.facing = facing;
        }
    }

    public static CameraConfig getCameraConfig(Activity activity) {
        return new CameraConfig(Camera.CameraInfo.CAMERA_FACING_BACK);
    }
}
