// Stand-in for the maker's com.pf.makeupcam.camera.FocusAreaController: focuses the camera where
// its view shows, with the focus sound. It holds the camera and its facing.
package com.pf.makeupcam.camera;

import android.hardware.Camera;

public class FocusAreaController {
    private final CameraSoundPlayer soundPlayer;
    private final FocusAreaView view;
    private Camera camera;
    private boolean facingBack;

    public FocusAreaController(CameraSoundPlayer soundPlayer, FocusAreaView view) {
        this.soundPlayer = soundPlayer;
        this.view = view;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setFacingBack(boolean facingBack) {
        this.facingBack = facingBack;
    }
}
