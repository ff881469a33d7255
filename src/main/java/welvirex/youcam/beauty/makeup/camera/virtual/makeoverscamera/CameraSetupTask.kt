/*
 * Runs camera setup for two controllers as Runnables. CameraSetupTask sets camera parameters and
 * marks the controller busy. It then subscribes to a one-shot signal that zips the first camera
 * frame with whichever comes first: view layout or a five-second timer. On the main thread, that
 * result posts SetupRunnable, which applies the makeup kernel defaults, and completion runs
 * CloseSetupAction. ShadeFinderSetupTask follows the same pattern with its own controller and
 * settings. Each task stores its subscription in its controller.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode
import com.pf.common.utility.Log
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.internal.functions.Functions
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.abtest.ABTestController
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper
import java.util.concurrent.TimeUnit

class CameraSetupTask internal constructor(
    internal val ctrl: AiBaCameraCtrl,
    private val width: Int,
    private val height: Int
) : Runnable {

    companion object {
        @JvmStatic
        fun runSetup(setup: CameraSetupTask) {
            setup.applyCameraDefaults()
        }
    }

    override fun run() {
        try {
            AiBaCameraCtrl.setupCameraParameters(ctrl, width, height)
            AiBaCameraCtrl.setBusy(ctrl, true)

            subscribeCameraEvents()
            resetCaptureFlags()

            AiBaCameraCtrl.getDisplay(ctrl).onCameraSetup()

        } catch (e: Exception) {
            // A failure is only logged; steps after the failing one are skipped and nothing is
            // rethrown.
            Log.error("AiBaCameraCtrl", "setupCameraParameters error: ", e)
        }
    }

    private fun subscribeCameraEvents() {
        // zip pairs the n-th frame with the n-th trigger, so the first result needs both;
        // ZipFirstResultFunction keeps the frame.
        val firstResult = Observable.zip(
            AiBaCameraCtrl.getCameraFrames(ctrl), createLayoutTrigger(),
            ZipFirstResultFunction()
        )
        // take(1) limits setup to one result. The consumer only posts work, so CloseSetupAction is
        // not ordered after applyCameraDefaults. Errors are dropped by the empty consumer.
        val subscription: Disposable =
            firstResult.take(1L).observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(CloseSetupAction(this))
                .subscribe(
                    SetupResultConsumer(this), Functions.emptyConsumer()
                )

        AiBaCameraCtrl.setPendingSubscription(ctrl, subscription)
    }

    private fun resetCaptureFlags() {
        AiBaCameraCtrl.setCameraReady(ctrl, true)
        // Leaves the ready flag false until CloseSetupAction sets it true.
        AiBaCameraCtrl.setCameraReady(ctrl, false)
    }

    private fun applyCameraDefaults() {
        AiBaCameraCtrl.getMakeupKernel(ctrl).getConfig().setFeatures(true, true, true, true)
        AiBaCameraCtrl.getMakeupKernel(ctrl).getConfig().setStrength(50)
        // Skin care is switched on unless both hold: FIRST_ENTER_SKIN_CARE is true (its default
        // when unset) and the intro test is enabled.
        if (!PreferenceHelper
                .getBoolean("FIRST_ENTER_SKIN_CARE", true) || !ABTestController.isSkinCareIntroEnabled()
        ) {
            AiBaCameraCtrl.getMakeupKernel(ctrl).getConfig().setSkinCareEnabled(true)
        }
    }

    // Emits on whichever comes first: the camera view being laid out or a 5 second timer.
    private fun createLayoutTrigger(): ObservableSource<Any> {
        return Observable.ambArray(
            Observable.timer(5, TimeUnit.SECONDS),
            AiBaCameraCtrl.onCameraViewLaidOut(ctrl)
        )
    }
}

class ShadeFinderSetupTask
/**
 *
 * @param ctrl the [ShadeFinderCameraCtrl]
 */
(internal val ctrl: ShadeFinderCameraCtrl) : Runnable {

    override fun run() {
        try {
            ShadeFinderCameraCtrl.prepareCamera(ctrl)
            ShadeFinderCameraCtrl.setSetupStarted(ctrl, true)
            subscribeCameraDelay()
            resetPreviewFlags()
            // Reported right after subscribing, before the ready signal has fired.
            ShadeFinderCameraCtrl.getSetupListener(ctrl).onSetupFinished()
        } catch (ex: Exception) {
            Log.error(TAG, "setupCameraParameters error: ", ex)
        }

    }


    private fun subscribeCameraDelay() {
        // Same one-shot zip as CameraSetupTask: camera-ready paired with layout or a five-second
        // timeout, observed on the main thread.
        val cameraSetupSignal = Observable.zip(
                ShadeFinderCameraCtrl.getOnCameraReady(ctrl),
                createReadySignal(),
                ShadeResultZipper)
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(SetupCompleteAction(this))
                .subscribe(SetupStepConsumer(this), Functions.emptyConsumer())
        ShadeFinderCameraCtrl.setSetupDisposable(ctrl, cameraSetupSignal)
    }

    private fun createReadySignal(): ObservableSource<Any> {
        val timer = Observable.timer(5, TimeUnit.SECONDS)
        return Observable.ambArray<Any>(timer, ShadeFinderCameraCtrl.getOnCameraViewLaidOut(ctrl))
    }

    private fun resetPreviewFlags() {
        ShadeFinderCameraCtrl.setPreviewFlag(ctrl, true)
        ShadeFinderCameraCtrl.setPreviewFlag(ctrl, false)
    }

    companion object {

        private val TAG = "ShadeFinderCameraCtrl"

        /**
         * Lets code outside the instance apply the private shade finder settings.
         */
        fun runApplySettings(task: ShadeFinderSetupTask) {
            task.applyLiveMakeupSettings()
        }
    }

    private fun applyLiveMakeupSettings() {
        ShadeFinderCameraCtrl.getLiveMakeupCtrl(ctrl).getConfig().setFeatures(false, false, false, true)
        ShadeFinderCameraCtrl.getLiveMakeupCtrl(ctrl).getConfig().setShadeFinderMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
        ShadeFinderCameraCtrl.getLiveMakeupCtrl(ctrl).getConfig().setShadeFinderEnabled(true)
    }
}
