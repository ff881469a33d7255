/*
 * Hosts a camera screen that hands its GL surface and lifecycle events to an AiBaCameraCtrl. If
 * the splash checks fail, onCreate sets skipSetup, and the overrides then only call super.
 * Otherwise onCreate clears image state, creates the controller, registers it as the surface
 * callback and requests camera permissions. Later callbacks forward to the controller while it is
 * non-null, and onDestroy unregisters and clears it. A resume before the GPU benchmark is done
 * launches the benchmark instead of starting the camera, and a failed benchmark closes the screen.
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.AiBaCameraCtrl
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl

class AiBaCameraActivity : ExceptionHandlerActivity() {
     private lateinit var cameraGLSurfaceView : GPUImageCameraView
     private var cameraCtrl: AiBaCameraCtrl? = null
     /**
      * When true, the controller is never created and cameraGLSurfaceView stays uninitialised, so
      * every override returns before touching either.
      */
     private var skipSetup: Boolean = false

     /**
      * Cancels the crash handler, then finishes only if the permission checker passes;
      * onActivityResult also uses it for a failed benchmark.
      */
     private val ctrlListener = object : AiBaCameraCtrl.Listener {
         override fun onClose() {
             cancelCrashHandler()
             if (PermissionChecker.forActivity(this@AiBaCameraActivity).pass())
                 finish()
         }
     }

     override fun onCreate(bundle: Bundle?) {
         // Decided before super.onCreate so the early-return path can still call super.
         skipSetup = !SplashActivity.isReady(this) || !SplashActivity.isLaunchAllowed(this)
         if (skipSetup) {
             // Both paths pass null, so saved instance state is dropped and the screen is rebuilt
             // fresh.
             super.onCreate(null)
             return
         }

         BeautyCircleManager.initialize()

         super.onCreate(null)
         Log.debug("AiBaCameraActivity", "Create")
         setContentView(R.layout.activity_ai_ba_camera)

         ViewEngine.getInstance().releaseImage(-7L)
         StatusManager.getInstance().clearImageStates()
         StatusManager.getInstance().setImagePath("cameraView")

         // The lambda reads cameraCtrl when a crash happens, so it does nothing after onDestroy
         // has cleared the field.
         setCrashHandler(Runnable {
             cameraCtrl?.onCrash()
         })

         cameraGLSurfaceView = findViewById(R.id.cameraGLSurfaceView)
         cameraCtrl = AiBaCameraCtrl(this, this, window.decorView, cameraGLSurfaceView, ctrlListener)
         cameraCtrl?.onCreate()
         // The controller gets surface events through this callback; onDestroy removes it before
         // destroying the controller.
         cameraGLSurfaceView.holder.addCallback(cameraCtrl)
         checkPermissionThen(null)
     }

     override fun onNewIntent(intent: Intent) {
         if (skipSetup) {
             super.onNewIntent(intent)
             return
         }

         Log.debug("AiBaCameraActivity", "NewIntent")
         super.onNewIntent(intent)
         // The intent is handled only after the permission flow completes.
         checkPermissionThen(Runnable{ processIntent(intent)})
     }

     private fun processIntent(intent: Intent) {
         // An intent flagged IGNORE_ON_NEW_INTENT, or one arriving with no controller, is dropped
         // and does not replace the activity's intent.
         if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
             return
         }

         if (cameraCtrl == null) {
             return
         }

         setIntent(intent)

     }

     override fun onStart() {
         if (skipSetup) {
             super.onStart()
             return
         }

         // cameraCtrl is null after onDestroy, so the callbacks guard on it as well as on
         // skipSetup.
         if (cameraCtrl == null) {
             super.onStart()
             return
         }

         super.onStart()
         Log.debug("AiBaCameraActivity", "Start")
         cameraCtrl?.onStart()
     }


    override fun onResume() {
        if (skipSetup) {
            super.onResume()
            return
        }

        if (cameraCtrl == null) {
            super.onResume()
            return
        }

        super.onResume()
        Log.debug("AiBaCameraActivity", "Resume")
        val globals = Globals.getInstance()
        // Runs before the canResume check, so the paused page is cleared even when the controller
        // refuses to resume.
        globals.setPausedPage(null)

        // If the controller cannot resume, the camera is not started and image states are not
        // cleared.
        if (cameraCtrl?.canResume()!!.not()) {
            return
        }

        cameraCtrl?.onResume()

        // True means the benchmark was just launched, so the camera is not started now; the next
        // onResume checks again.
        if (!launchGpuBenchmark()) {
            cameraCtrl?.startCamera()
        }
        StatusManager.getInstance().clearImageStates()
    }

     override fun onPause() {
         if (skipSetup) {
             super.onPause()
             return
         }

         if (cameraCtrl == null) {
             super.onPause()
             return
         }

         Log.debug("AiBaCameraActivity", "Pause")
         cameraCtrl?.onPause()
         super.onPause()
     }

     override fun onStop() {
         if (skipSetup) {
             super.onStop()
             return
         }

         if (cameraCtrl == null) {
             super.onStop()
             return
         }

         Log.debug("AiBaCameraActivity", "Stop")
         cameraCtrl?.onStop()
         super.onStop()
     }

     override fun onDestroy() {
         if (skipSetup) {
             super.onDestroy()
             return
         }

         if (cameraCtrl == null) {
             super.onDestroy()
             return
         }

         Log.debug("AiBaCameraActivity", "Destroy")
         // The callback is removed before onDestroy, so surface events stop reaching a controller
         // that is being torn down.
         cameraGLSurfaceView.holder.removeCallback(cameraCtrl)
         cameraCtrl?.onDestroy()
         // Clearing the field makes the later null guards and the crash handler skip the
         // controller.
         cameraCtrl = null
         super.onDestroy()
     }

     override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
         if (skipSetup) {
             super.onActivityResult(requestCode, resultCode, data)
             return
         }

         Log.verbose("AiBaCameraActivity", "onActivityResult requestCode:$requestCode resultCode:$resultCode data:$data")
         super.onActivityResult(requestCode, resultCode, data)

         // the GPU benchmark did not finish successfully
         if (requestCode == 999 && resultCode != Activity.RESULT_OK) {
             // Request code 999 comes from launchGpuBenchmark; any other result, cancel included,
             // closes the screen by this path.
             ctrlListener.onClose()
         }
     }

     override fun finish() {
         super.finish()
         // Passing 0 for both resources turns off the exit animation.
         overridePendingTransition(0, 0)
     }

     override fun handleBackPress() {
         // Checked before skipSetup, so a stopped activity ignores back presses on both paths.
         if (isStoppedCompat())
             return

         if (skipSetup) {
             super.handleBackPress()
             return
         }

         if (cameraCtrl == null) {
             super.handleBackPress()
             return
         }

         // True lets the default back handling run; false means the controller consumed the press.
         if (cameraCtrl?.onBackPressed()!!)
             super.handleBackPress()
     }

     private fun launchGpuBenchmark(): Boolean {
         if (QuickLaunchPreferenceHelper.QuickLaunchHelper.isBenchmarkDone()) {
             return false
         }

         // The source is sent as the enum ordinal, so the receiver reads an Int.
         startActivityForResult(Intent(applicationContext, GpuBenchmarkActivity::class.java)
                 .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal), 999)
         return true
     }

     private fun checkPermissionThen(onGranted: Runnable?) {
         val request = createPermissionHelper().build()
         // onGranted runs after handlePermissionResult whenever the flow completes, not only on
         // grant; an error goes to MainScheduler.ERROR_CONSUMER and skips both.
         request.request().subscribe(object : PermissionRequest.FlowCallback(request) {
             override fun onComplete() {
                 CameraCtrl.handlePermissionResult(this@AiBaCameraActivity, request)
                 onGranted?.run()
             }

         }, MainScheduler.ERROR_CONSUMER)
     }

     private fun createPermissionHelper(): PermissionRequest.FlowBuilder {
         return PermissionHelper.builder(this, R.string.permission_camera_fail)
                 .requiredPermissions(CameraCtrl.getRequiredPermissions())
                 .optionalPermissions(CameraCtrl.getOptionalPermissions())
                 .fallbackActivity(PromotionWebViewerActivity::class.java)
     }

    companion object {

    }

 }
