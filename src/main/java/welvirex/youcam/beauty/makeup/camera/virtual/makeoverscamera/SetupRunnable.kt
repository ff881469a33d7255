/*
 * Runs CameraSetupTask.runSetup for the consumer's task, applying its camera defaults.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

internal class SetupRunnable(private val consumer: SetupResultConsumer) : Runnable {
    override fun run() {
        CameraSetupTask.runSetup(consumer.setup)
    }

}
