/*
 * Hosts the shade finder camera screen, which a ShadeFinderCameraCtrl drives. onCreate first
 * decides whether to bypass setup using the splash launch checks. If setup runs, it resets shared
 * image status, builds the controller around the GL surface view, registers the controller for
 * surface events and requests camera permissions. onStart through onDestroy, and back handling,
 * hand off to super alone when bypassed or when no controller exists; otherwise they forward to
 * the controller, calling it after super on the way up and before super on the way down. On first
 * use, resume starts a GPU benchmark activity instead of opening the camera, and a failed
 * benchmark result is routed to CtrlCallback as a camera error.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.cyberlink.beautycircle.BeautyCircleManager
import com.pf.common.permission.PermissionRequest
import com.pf.common.rx.MainScheduler
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShadeFinderUtils
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.ShadeFinderCameraCtrl

class ShadeFinderCameraActivity : ExceptionHandlerActivity() {
    private lateinit var cameraGLSurfaceView: GPUImageCameraView

    private val ctrlCallback = CtrlCallback()
    private var ctrl: ShadeFinderCameraCtrl? = null
    /**
     * Set once in onCreate; when true no controller is ever built and each override only calls
     * super.
     */
    private var bypassed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The camera is only set up once both launch checks pass
        bypassed = !SplashActivity.isReady(this)
                || !SplashActivity.isLaunchAllowed(this)

        if (bypassed) {
            // Both paths pass null instead of savedInstanceState, so no saved state reaches the
            // superclass.
            super.onCreate(null)
            return
        }

        BeautyCircleManager.initialize()
        super.onCreate(null)
        Log.info(TAG, "Create")

        setContentView(R.layout.activity_shade_finder_camera)
        ViewEngine.getInstance().releaseImage(-7)

        // Starts the session with no image state left over from before and points the current
        // image path at the camera view.
        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance()
                .setImagePath("cameraView")

        // Resolves the controller when the handler fires, so after onDestroy has cleared ctrl it
        // does nothing; onCameraError cancels this handler.
        setCrashHandler(Runnable { getCtrl()?.onCrash() })

        cameraGLSurfaceView = findViewById(R.id.cameraGLSurfaceView)
        // The controller is initialized before it is added as a surface holder callback, and
        // onDestroy removes it again.
        ctrl = ShadeFinderCameraCtrl(this, this, window.decorView, cameraGLSurfaceView, ctrlCallback).apply {
            initialize()
            cameraGLSurfaceView.holder.addCallback(this)
        }

        // No follow-up action is passed, but the flow still calls
        // CameraCtrl.handlePermissionResult when it completes.
        requestPermission(null)
    }

    override fun onNewIntent(intent: Intent) {

        if (bypassed) {
            super.onNewIntent(intent)
            return
        }

        Log.info(TAG, "NewIntent")
        super.onNewIntent(intent)
        // The new intent is applied only after the permission flow completes.
        requestPermission(Runnable { applyIntent(intent) })
    }

    /**
     * Ignores intents carrying IGNORE_ON_NEW_INTENT set to true, and intents arriving when no
     * controller exists; otherwise it replaces the intent that getIntent returns.
     */
    private fun applyIntent(intent: Intent) {
        if (intent.getBooleanExtra(IGNORE_ON_NEW_INTENT, false))
            return
        val ctrl = getCtrl() ?: return
        setIntent(intent)
    }

    override fun onStart() {
        if (bypassed) {
            super.onStart()
            return
        }
        val ctrl = getCtrl()
        if (ctrl == null) {
            super.onStart()
            return
        }

        super.onStart()
        Log.info(TAG, "Start")
        ctrl.onStart()
    }

    override fun onResume() {
        if (bypassed) {
            super.onResume()
            return
        }

        val ctrl = getCtrl()
        if (ctrl == null) {
            super.onResume()
            return
        }

        super.onResume()
        Log.info(TAG, "Resume")

        // Clears the launch source on every resume that has a controller, even if the camera is
        // not ready.
        Globals.getInstance().setLaunchSource(null)

        // An unready camera skips the controller resume, the camera open and the status reset
        // below.
        if (!ctrl.isCameraReady())
            return

        ctrl.onResume()

        // When the benchmark has not been done, the camera stays closed and onActivityResult
        // handles the outcome.
        if (!launchGpuBenchmark()) {
            ctrl.openCamera()
        }

        StatusManager.getInstance().clearImageStates()
    }

    override fun onPause() {
        if (bypassed) {
            super.onPause()
            return
        }

        val ctrl = getCtrl()
        if (ctrl == null) {
            super.onPause()
            return
        }

        Log.info(TAG, "Pause")
        // The controller pauses before super.onPause, the reverse of the start and resume order.
        ctrl.onPause()

        super.onPause()
    }

    override fun onStop() {
        if (bypassed) {
            super.onStop()
            return
        }
        val ctrl = getCtrl()
        if (ctrl == null) {
            super.onStop()
            return
        }

        Log.info(TAG, "Stop")
        ctrl.onStop()
        super.onStop()
    }

    override fun onDestroy() {

        if (bypassed) {
            super.onDestroy()
            return
        }

        val ctrl = getCtrl()
        if (ctrl == null) {
            super.onDestroy()
            return
        }
        Log.info(TAG, "Destroy")
        // Detached before the controller is destroyed, so later surface events no longer reach it.
        cameraGLSurfaceView.holder.removeCallback(ctrl)
        ctrl.onDestroy()
        // From here on getCtrl returns null, so the crash handler and every null check fall back
        // to default behavior.
        this.ctrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (bypassed) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        Log.debug(TAG, "onActivityResult requestCode:$requestCode resultCode:$resultCode data:$data")
        super.onActivityResult(requestCode, resultCode, data)

        // Any benchmark result other than RESULT_OK, such as a cancel, is treated like a camera
        // error.
        if (requestCode == REQUEST_CODE_GPU_BENCHMARK && resultCode != Activity.RESULT_OK) {
            ctrlCallback.onCameraError()
        }
    }

    override fun finish() {
        super.finish()
        // Turns off the exit transition animation.
        this@ShadeFinderCameraActivity.overridePendingTransition(0, 0)
    }

    override fun handleBackPress() {
        // Back presses are ignored once the activity is stopped.
        if (isStoppedCompat()) {
            return
        }

        if (bypassed) {
            super.handleBackPress()
            return
        }

        val ctrl = getCtrl()
        if (ctrl == null) {
            super.handleBackPress()
            return
        }

        // If the controller refuses, the back press is consumed and the screen stays open.
        if (ctrl.canGoBack()) {
            super.handleBackPress()
        }
    }

    // Returns true when the GPU benchmark activity was started instead of opening the camera
    private fun launchGpuBenchmark(): Boolean {
        // Returns false once the benchmark is recorded as done, so onResume opens the camera.
        if (QuickLaunchPreferenceHelper.QuickLaunchHelper.isBenchmarkDone()) {
            return false
        }

        // The request code must match REQUEST_CODE_GPU_BENCHMARK, which onActivityResult checks.
        startActivityForResult(Intent(applicationContext, GpuBenchmarkActivity::class.java)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal),
                REQUEST_CODE_GPU_BENCHMARK)

        return true
    }

    private fun getCtrl() = ctrl

    /**
     * On completion it reports the request to CameraCtrl and then runs onGranted if one was given;
     * errors go to MainScheduler.ERROR_CONSUMER.
     */
    private fun requestPermission(onGranted: Runnable?) {
        val request = buildPermissionHelper().build()
        request.request().subscribe(object : PermissionRequest.FlowCallback(request) {
            override fun onComplete() {
                CameraCtrl.handlePermissionResult(this@ShadeFinderCameraActivity, request)
                onGranted?.run()
            }
        }, MainScheduler.ERROR_CONSUMER)
    }

    private fun buildPermissionHelper(): PermissionRequest.FlowBuilder {
        // Required and optional permission lists come from CameraCtrl; the string resource is the
        // failure message.
        return PermissionHelper.builder(this@ShadeFinderCameraActivity, R.string.permission_camera_fail)
                .requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions())
                .fallbackActivity(PromotionWebViewerActivity::class.java)
    }

    private inner class CtrlCallback : ShadeFinderCameraCtrl.CameraCallback {
        /**
         * The crash handler is cancelled first; the shade finder is reset and the activity
         * finished only when the permission check passes, and otherwise the screen stays open.
         */
        override fun onCameraError() {
            cancelCrashHandler()
            if (PermissionChecker.forActivity(this@ShadeFinderCameraActivity).pass()) {
                ShadeFinderUtils.resetAll()
                finish()
            }
        }
    }

    companion object {
        private const val TAG = "ShadeFinderCameraActivity"

        private const val REQUEST_CODE_GPU_BENCHMARK = 999
        /**
         * Intent extra key that makes applyIntent skip that intent.
         */
        private const val IGNORE_ON_NEW_INTENT = "IGNORE_ON_NEW_INTENT"
    }
}
