/*
 * Runnable that stops preview on the given controller through AiBaCameraCtrl.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

internal class StopPreviewTask constructor(private val ctrl: AiBaCameraCtrl) :
    Runnable {
    override fun run() {
        AiBaCameraCtrl.stopPreview(ctrl)
    }
}
