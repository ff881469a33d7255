/*
 * Runnable that pauses the given camera controller when run.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

internal class CameraPauseTask constructor(private val ctrl: AiBaCameraCtrl) :
    Runnable {
    override fun run() {
        ctrl.pause()
    }
}
