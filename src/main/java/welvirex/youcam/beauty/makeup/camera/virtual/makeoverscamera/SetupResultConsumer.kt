/*
 * Ignores the emitted value and posts a SetupRunnable to the controller's handler, deferring
 * kernel defaults to that handler.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import io.reactivex.functions.Consumer

class SetupResultConsumer internal constructor(internal val setup: CameraSetupTask) : Consumer<Any> {
    override fun accept(o: Any) {
        AiBaCameraCtrl.getHandler(setup.ctrl).post(SetupRunnable(this))
    }
}
