package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode
import com.pf.common.utility.Log
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import java.util.concurrent.TimeUnit

class ShadeFinderSetupTask
/**
 *
 * @param ctrl the [ShadeFinderCameraCtrl]
 */
(internal val ctrl: ShadeFinderCameraCtrl) : Runnable {

    override fun run() {
        try {
            // The camera must be prepared before setup is marked started and the ready wait
            // begins.
            ShadeFinderCameraCtrl.prepareCamera(ctrl)
            ShadeFinderCameraCtrl.setSetupStarted(ctrl, true)
            subscribeCameraDelay()
            resetPreviewFlags()
            ShadeFinderCameraCtrl.getSetupListener(ctrl).onSetupFinished()
        } catch (ex: Exception) {
            Log.error(TAG, "setupCameraParameters error: ", ex)
        }

    }


    private fun subscribeCameraDelay() {
        // Waits for camera ready together with the layout-or-timeout signal, takes only the first
        // result, then continues on the main thread.
        val cameraSetupSignal = Observable.zip(
                ShadeFinderCameraCtrl.getOnCameraReady(ctrl),
                createReadySignal(),
                ShadeResultZipper)
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(SetupCompleteAction(this))
                .subscribe(SetupStepConsumer(this), Functions.emptyConsumer())
        // The subscription is stored on the controller so it can be disposed if setup is
        // abandoned.
        ShadeFinderCameraCtrl.setSetupDisposable(ctrl, cameraSetupSignal)
    }

    private fun createReadySignal(): ObservableSource<Any> {
        // Five-second fallback so setup still continues if the layout signal never fires.
        val timer = Observable.timer(5, TimeUnit.SECONDS)
        return Observable.ambArray<Any>(timer, ShadeFinderCameraCtrl.getOnCameraViewLaidOut(ctrl))
    }

    private fun resetPreviewFlags() {
        // Setting the flag true and then false leaves it false until the completion action sets it
        // true again.
        ShadeFinderCameraCtrl.setPreviewFlag(ctrl, true)
        ShadeFinderCameraCtrl.setPreviewFlag(ctrl, false)
    }

    companion object {

        private val TAG = "ShadeFinderCameraCtrl"

        /**
         * Static entry point that the posted task uses to reach the private settings method.
         */
        fun runApplySettings(task: ShadeFinderSetupTask) {
            task.applyLiveMakeupSettings()
        }
    }

    private fun applyLiveMakeupSettings() {
        // Only the fourth feature flag is enabled; the mode is set before shade finding is
        // switched on.
        ShadeFinderCameraCtrl.getLiveMakeupCtrl(ctrl).getConfig().setFeatures(false, false, false, true)
        ShadeFinderCameraCtrl.getLiveMakeupCtrl(ctrl).getConfig().setShadeFinderMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
        ShadeFinderCameraCtrl.getLiveMakeupCtrl(ctrl).getConfig().setShadeFinderEnabled(true)
    }
}
