/*
 * Resets the controller's live makeup, then posts LiveMakeupOffTask to its handler so the lock
 * clears later.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

class PostLiveMakeupOffTask internal constructor(private val ctrl: AiBaCameraCtrl) :
    Runnable {
    override fun run() {
        AiBaCameraCtrl.resetLiveMakeup(ctrl)
        postLiveMakeupOff()
    }

    private fun postLiveMakeupOff() {
        AiBaCameraCtrl.getHandler(ctrl).post(LiveMakeupOffTask)
    }
}
