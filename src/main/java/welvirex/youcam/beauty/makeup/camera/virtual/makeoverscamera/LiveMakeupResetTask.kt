/*
 * Singleton Runnable that releases the capture lock through
 * LiveMakeupCtrl.setCaptureLocked(false).
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

internal object LiveMakeupResetTask : Runnable {

    override fun run() {
        LiveMakeupCtrl.setCaptureLocked(false)
    }
}
