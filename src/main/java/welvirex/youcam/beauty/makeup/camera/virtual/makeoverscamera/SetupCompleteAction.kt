/*
 * Rx completion action: it marks the task controller's preview flag true, then closes its busy
 * indicator.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import io.reactivex.functions.Action

class SetupCompleteAction
/**
 *
 * @param task the [CameraSetupTask]
 */
(private val task: ShadeFinderSetupTask) : Action {

    override fun run() {
        ShadeFinderCameraCtrl.setPreviewFlag(task.ctrl, true)
        task.ctrl.getBusyIndicator().close()
    }
}
