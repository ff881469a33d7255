/*
 * Runnable that calls ShadeFinderCameraCtrl.refreshCamera for the held controller each time it is
 * run.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

internal class CameraRefreshTask
/**
 *
 * @param ctrl the [ShadeFinderCameraCtrl]
 */
(private val ctrl: ShadeFinderCameraCtrl) : Runnable {

    override fun run() {
        ShadeFinderCameraCtrl.refreshCamera(ctrl)
    }
}
