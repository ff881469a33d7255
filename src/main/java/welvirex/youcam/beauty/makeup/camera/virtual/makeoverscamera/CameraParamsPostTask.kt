/*
 * Runnable that applies the given setup task's settings through
 * ShadeFinderSetupTask.runApplySettings, so the step can be posted.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

internal class CameraParamsPostTask
/**
 *
 * @param task the [CameraSetupTask]
 */
(private val task: ShadeFinderSetupTask) : Runnable {

    override fun run() {
        ShadeFinderSetupTask.runApplySettings(task)
    }
}
