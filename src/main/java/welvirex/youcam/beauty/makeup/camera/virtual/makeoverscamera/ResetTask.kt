/*
 * Runnable that asks AiRecommendCameraCtrl to reopen the given controller's camera.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

internal class ResetTask internal constructor(private val ctrl: AiRecommendCameraCtrl) :
    Runnable {
    override fun run() {
        AiRecommendCameraCtrl.reopenCamera(ctrl)
    }
}
