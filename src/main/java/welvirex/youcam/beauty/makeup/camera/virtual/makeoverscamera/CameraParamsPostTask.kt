package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

internal class CameraParamsPostTask
/**
 *
 * @param task the [CameraSetupTask]
 */
(private val task: CameraSetupTask) : Runnable {

    override fun run() {
        CameraSetupTask.runApplySettings(task)
    }
}
