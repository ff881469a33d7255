/*
 * Runs once the setup signal completes: marks the camera ready, then closes the controller's
 * session holder.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import io.reactivex.functions.Action

class CloseSetupAction internal constructor(private val setup: CameraSetupTask) : Action {
    override fun run() {
        AiBaCameraCtrl.setCameraReady(setup.ctrl, true)
        setup.ctrl.sessionHolder.close()
    }

}
