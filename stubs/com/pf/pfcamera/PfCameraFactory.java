// Stand-in for the maker's com.pf.pfcamera.PfCameraFactory: only the camera APIs it can drive.
package com.pf.pfcamera;

public final class PfCameraFactory {

    private PfCameraFactory() {
    }

    public enum CameraLibrary {
        CAMERA_1, CAMERA_2
    }
}
