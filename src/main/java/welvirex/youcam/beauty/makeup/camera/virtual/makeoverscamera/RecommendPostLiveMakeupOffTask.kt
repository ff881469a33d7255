/*
 * Opens the recommend camera if ready, then posts RecommendLiveMakeupOffTask to the controller's
 * handler, so the capture lock clears only afterwards.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

class RecommendPostLiveMakeupOffTask internal constructor(private val ctrl: AiRecommendCameraCtrl) :
    Runnable {
    override fun run() {
        AiRecommendCameraCtrl.openCameraIfReady(ctrl)
        postLiveMakeupOff()
    }

    private fun postLiveMakeupOff() {
        AiRecommendCameraCtrl.getHandler(ctrl).post(RecommendLiveMakeupOffTask)
    }
}
