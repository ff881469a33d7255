/*
 * Camera screen that, after the base pause handling, records the hair dye camera view as the
 * paused page in global state.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

public class HairCameraActivity extends CameraActivity {

    @Override
    protected void onPause() {
        super.onPause();
        Globals.getInstance().setPausedPage("hairDyeCameraView");
    }
}
