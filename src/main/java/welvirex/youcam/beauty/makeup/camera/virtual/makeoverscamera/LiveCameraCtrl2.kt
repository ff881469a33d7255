/*
 * Camera controller for the live look screen. It builds on CameraCtrl and overrides only a few of
 * its hooks. When the views are set up, it fits the GPU image to the YUV camera buffer, applies
 * visibility to the panels and the reset icon, and links itself to the screen's look fragment.
 * Insets are ignored, buttons stay clickable, and the canvas range check always passes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import android.graphics.Rect
import android.support.v4.app.FragmentActivity
import android.view.View
import com.cyberlink.clgpuimage.GPUImage
import com.google.common.collect.Range
import com.pf.common.utility.ViewVisibilityHelper
import com.pf.makeupcam.camera.GPUImageCameraView
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.AiBaTryLookFragment2

class LiveCameraCtrl2(
    activity: FragmentActivity, baseSupport: MakeoverScreen, accountHoldSupport: BaseFragmentActivity.SubscriptionHelper, rootView: View, cameraGLSurfaceView: GPUImageCameraView, cameraCtrlListener: CameraCtrl.Listener
) : CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener) {

    override fun initViews() {
        // The base views must exist before the scale type and visibility below are applied to
        // them.
        super.initViews()
        cameraGLSurfaceView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)
        // The look fragment must be present and be an AiBaTryLookFragment2, or this unchecked cast
        // throws during view setup.
        ViewVisibilityHelper.with(rootView, topPanel, bottomPanel, R.id.cameraResetEffectIcon).execute()
        // The screen's look list applies its looks through this camera.
        (activity.supportFragmentManager.findFragmentById(R.id.aiBaTryLookFragment) as AiBaTryLookFragment2)
            .setAiBaTryLookCameraCtrlIfNeeded(this)
    }

    override fun applyInsets(view: View?, rect: Rect?) {
        // The given insets rect is ignored: a non-null view always ends up with zero padding, and
        // a null view is skipped.
        view?.setPadding(0, 0, 0, 0)
    }

    override fun setButtonsClickable(allowClick: Boolean) {
        // Only the clickable flag comes from the caller; the first argument is always false.
        updateButtons(false, allowClick)
    }

    override fun isCameraReady(): Boolean {
        // Readiness is whatever the shared cameraState reports.
        return cameraState.isReady()
    }

    override fun createShotTimer() {
        // Replaces any earlier timer with a new plain ShotAndCountdownTimer.
        shotTimer = CameraCtrl.ShotAndCountdownTimer()
    }

    override fun isCanvasRangeValid(openGLCanvasRectRange: Range<Float>?, glImageOffsetX: Int, glImageOffsetY: Int): Boolean {
        // Returns true for every range and offset, including a null range.
        return true
    }


}
