package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.content.Intent;

/**
 * A screen that can show the live makeup camera over its own content and go back to it.
 */
public interface CameraModeCallback {
    /** Opens the camera with the extras of the given intent. */
    void enterCameraMode(Intent intent);

    /** Closes the camera and shows the screen's own content again. */
    void restoreCameraMode();
}
