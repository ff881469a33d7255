/*
 * Rx consumer that ignores each emitted value and posts a CameraParamsPostTask to the controller's
 * handler.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import io.reactivex.functions.Consumer

class SetupStepConsumer
/**
 *
 * @param task the CameraSetupTask
 */
(private val task: ShadeFinderSetupTask) : Consumer<Any> {

    override fun accept(any: Any) {
        ShadeFinderCameraCtrl.getHandler(task.ctrl).post(CameraParamsPostTask(task))
    }
}
