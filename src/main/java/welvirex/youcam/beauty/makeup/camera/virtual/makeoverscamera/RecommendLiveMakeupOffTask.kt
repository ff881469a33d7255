/*
 * Shared runnable that sets LiveMakeupCtrl's capture lock to false, posted by
 * RecommendPostLiveMakeupOffTask.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

internal object RecommendLiveMakeupOffTask : Runnable {
    override fun run() {
        LiveMakeupCtrl.setCaptureLocked(false)
    }
}
