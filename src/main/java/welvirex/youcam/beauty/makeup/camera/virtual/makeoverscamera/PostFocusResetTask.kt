/*
 * Runnable that starts focus on the controller, then posts the capture-unlock task to that
 * controller's handler.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

class PostFocusResetTask
/**
 *
 * @param ctrl the [ShadeFinderCameraCtrl]
 */
(private val ctrl: ShadeFinderCameraCtrl) : Runnable {

    override fun run() {
        ShadeFinderCameraCtrl.startFocus(ctrl)
        // Because the unlock is posted rather than called, it runs only after startFocus has
        // returned.
        postLiveMakeupReset()
    }

    private fun postLiveMakeupReset() {
        ShadeFinderCameraCtrl.getHandler(ctrl).post(LiveMakeupResetTask)
    }
}
