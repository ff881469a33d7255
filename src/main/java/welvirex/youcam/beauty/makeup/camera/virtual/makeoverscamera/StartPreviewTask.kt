/*
 * Runnable that starts preview on the given controller through AiBaCameraCtrl.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

internal class StartPreviewTask constructor(private val ctrl: AiBaCameraCtrl) : Runnable {
    override fun run() {
        AiBaCameraCtrl.startPreview(ctrl)
    }
}
