/*
 * Runnable that calls updateCamera() on the held controller each time it is run.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

internal class CameraUpdateTask
/**
 *
 * @param ctrl the [ShadeFinderCameraCtrl]
 */
(private val ctrl: ShadeFinderCameraCtrl) : Runnable {

    override fun run() {
        ctrl.updateCamera()
    }
}
