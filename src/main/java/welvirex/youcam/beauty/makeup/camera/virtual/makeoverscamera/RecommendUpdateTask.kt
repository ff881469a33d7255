/*
 * Runnable that refreshes the given recommend controller's recommendations when run.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

internal class RecommendUpdateTask internal constructor(private val ctrl: AiRecommendCameraCtrl) :
    Runnable {
    override fun run() {
        ctrl.updateRecommendations()
    }
}
