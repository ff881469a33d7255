/*
 * Runs the AI recommendation camera. When the splash checks fail, it acts as a bare activity whose
 * every lifecycle callback just calls super. Otherwise onCreate builds an AiRecommendCameraCtrl,
 * registers it as the surface holder's callback, and requests permissions. Each later lifecycle
 * call is forwarded to that controller until onDestroy nulls it. On the first resume with
 * permissions, a GPU benchmark activity is started if none is recorded, and a failed benchmark
 * result closes the screen.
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.AiRecommendCameraCtrl
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl

class AiRecommendCameraActivity : ExceptionHandlerActivity() {

    private lateinit var cameraGLSurfaceView: GPUImageCameraView
    /**
     * This is decided once in onCreate. Every lifecycle override checks it first, so a skipped
     * launch never touches the camera fields.
     */
    private var shouldSkipCamera = false
    private var cameraCtrl: AiRecommendCameraCtrl? = null
    private val cameraCtrlListener: AiRecommendCameraCtrl.CameraCtrlListener =
        object : AiRecommendCameraCtrl.CameraCtrlListener {
            // Shared by the controller's exit and a failed benchmark result. The crash handler is
            // cancelled before finishing, so the camera-stopping runnable is no longer registered.
            override fun onExit() {
                cancelCrashHandler()
                if (PermissionChecker.forActivity(this@AiRecommendCameraActivity).pass()) {
                    finish()
                }
            }
        }

    override fun onCreate(bundle: Bundle?) {
        shouldSkipCamera = !SplashActivity.isReady(this) || !SplashActivity.isLaunchAllowed(this)
        if (shouldSkipCamera) {
            // Saved state is never restored: both paths pass null to super.onCreate.
            super.onCreate(null)
            return
        }
        BeautyCircleManager.initialize()
        super.onCreate(null)
        Log.debug(TAG, "Create")

        setContentView(R.layout.activity_ai_recommend_camera)
        ViewEngine.getInstance().releaseImage(-7)

        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")
        // If the crash handler runs, it stops the camera through whatever controller is current;
        // after onDestroy that is null and nothing happens.
        setCrashHandler(Runnable {
            val that = cameraCtrl
            that?.stopCamera()
        })

        cameraGLSurfaceView = findViewById(R.id.cameraGLSurfaceView)

        cameraCtrl = AiRecommendCameraCtrl(this, this, window.decorView, cameraGLSurfaceView, cameraCtrlListener)
        cameraCtrl?.setUp()

        cameraGLSurfaceView.getHolder().addCallback(cameraCtrl)
        // The null callback means the first permission request only handles the result and runs
        // nothing afterwards.
        checkPermissionThen(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (shouldSkipCamera) {
            super.onNewIntent(intent)
            return
        }
        Log.debug(TAG, "NewIntent")
        super.onNewIntent(intent)
        // The new intent is applied only after the permission flow completes.
        checkPermissionThen(Runnable { applyIntent(intent) })
    }

    private fun applyIntent(intent: Intent) {
        // Intents with this flag set are dropped. If the controller has already been destroyed,
        // the activity also keeps its current intent.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) return
        if (cameraCtrl == null) return
        setIntent(intent)
    }

    override fun onStart() {
        if (shouldSkipCamera) {
            super.onStart()
            return
        }
        if (cameraCtrl == null) {
            super.onStart()
            return
        }
        super.onStart()
        Log.debug(TAG, "Start")

        cameraCtrl?.onDetach()
    }

    override fun onResume() {
        if (shouldSkipCamera) {
            super.onResume()
            return
        }
        if (cameraCtrl == null) {
            super.onResume()
            return
        }
        super.onResume()
        Log.debug(TAG, "Resume")

        Globals.getInstance().setPausedPage(null)

        // The non-null assertion holds because a null controller already returned above.
        val hasPermissions = cameraCtrl?.hasPermissions()!!
        if (!hasPermissions) {
            return
        }
        cameraCtrl?.saveBenchmark()
        // A started benchmark skips the controller's resume for this pass. The benchmark's result
        // then arrives through onActivityResult with request code 999.
        if (!launchBenchmarkIfNeeded()) {
            cameraCtrl?.onResume()
        }
        StatusManager.getInstance().clearImageStates()
    }

    override fun onPause() {
        if (shouldSkipCamera) {
            super.onPause()
            return
        }
        if (cameraCtrl == null) {
            super.onPause()
            return
        }
        Log.debug(TAG, "Pause")
        // The controller pauses before the activity itself does; onStop follows the same order.
        cameraCtrl?.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (shouldSkipCamera) {
            super.onStop()
            return
        }
        if (cameraCtrl == null) {
            super.onStop()
            return
        }
        Log.debug(TAG, "Stop")
        cameraCtrl?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (shouldSkipCamera) {
            super.onDestroy()
            return
        }
        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }
        Log.debug(TAG, "Destroy")
        // The surface callback is removed before the controller is destroyed and nulled, so the
        // holder no longer reaches it. Later lifecycle calls then take the null branch.
        cameraGLSurfaceView.getHolder().removeCallback(cameraCtrl)
        cameraCtrl?.onDestroy()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (shouldSkipCamera) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        Log.verbose(
            TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode
                + " data:" + data
        )
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // GPU benchmark request
            999 -> if (resultCode != Activity.RESULT_OK) {
                cameraCtrlListener.onExit()
            }
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations removes the closing transition.
        overridePendingTransition(0, 0)
    }

    override fun handleBackPress() {
        if (isBackPressConsumed()) {
            return
        }
        if (shouldSkipCamera) {
            super.handleBackPress()
            return
        }
        if (cameraCtrl == null) {
            super.handleBackPress()
            return
        }

        // The activity's own back handling runs only when the controller returns true; a null
        // result counts as false.
        if (cameraCtrl?.onBackPressed() ?: false) {
            super.handleBackPress()
        }
    }

    /**
     * Returns true when it has launched the benchmark, so the caller can hold off resuming the
     * camera.
     */
    private fun launchBenchmarkIfNeeded(): Boolean {
        if (QuickLaunchPreferenceHelper.QuickLaunchHelper.isBenchmarkDone()) {
            return false
        }

        startActivityForResult(
            Intent(getApplicationContext(), GpuBenchmarkActivity::class.java)
                .putExtra(
                    "TRIGGER_SOURCE",
                    GpuBenchmarkActivity.Source.CAMERA.ordinal
                ),
            999
        )
        return true
    }

    /**
     * Errors in the request stream go to MainScheduler.ERROR_CONSUMER. On completion, the flow's
     * result is handed to CameraCtrl before the callback runs.
     */
    private fun checkPermissionThen(callback: Runnable?) {
        val flow = createPermissionRunner().build()
        flow.request()
            .subscribe(object : PermissionRequest.FlowCallback(flow) {
                override fun onComplete() {
                    CameraCtrl.handlePermissionResult(this@AiRecommendCameraActivity, flow)
                    callback?.run()
                }
            }, MainScheduler.ERROR_CONSUMER)
    }

    /**
     * Camera permissions are split into required and optional sets. The builder is given the
     * camera-failure message and PromotionWebViewerActivity as its fallback activity.
     */
    private fun createPermissionRunner(): PermissionRequest.FlowBuilder {
        return PermissionHelper.builder(this, R.string.permission_camera_fail)
            .requiredPermissions(CameraCtrl.getRequiredPermissions())
            .optionalPermissions(CameraCtrl.getOptionalPermissions())
            .fallbackActivity(PromotionWebViewerActivity::class.java)
    }

    companion object {
        private const val TAG = "AiRecommendCameraActivity"
    }
}
