/*
 * Camera controller for the video screen, built on CameraCtrl. When the views are set up, it fits
 * the GPU image to the YUV camera buffer and applies visibility to the panels, media buttons and
 * reset icon. It keeps two save flags in the shared VideoSaveFlags. Callers set them through
 * setVideoFlags, and release clears them.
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

class VideoCameraCtrl(
    activity: FragmentActivity, baseSupport: MakeoverScreen, accountHoldSupport: BaseFragmentActivity.SubscriptionHelper, rootView: View, cameraGLSurfaceView: GPUImageCameraView, cameraCtrlListener: CameraCtrl.Listener
) : CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener) {

    override fun initViews() {
        super.initViews()
        cameraGLSurfaceView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)
        // Unlike the live look controller, this list also covers the camera media buttons.
        ViewVisibilityHelper.with(rootView, topPanel, bottomPanel, R.id.cameraMediaButtons, R.id.cameraResetEffectIcon).execute()
    }

    override fun applyInsets(view: View?, rect: Rect?) {
        // The insets rect is ignored: a non-null view always ends up with zero padding.
        view?.setPadding(0, 0, 0, 0)
    }

    override fun setButtonsClickable(allowClick: Boolean) {
        updateButtons(false, allowClick)
    }

    override fun release() {
        // The base release runs first; the shared save flags are cleared after it.
        super.release()
        VideoSaveFlags.reset()
    }

    fun setVideoFlags(flag1: Boolean, flag2: Boolean) {
        // Both values go to VideoSaveFlags unchanged and stay there until release resets them.
        VideoSaveFlags.setFlags(flag1, flag2)
    }

    override fun isCanvasRangeValid(openGLCanvasRectRange: Range<Float>?, glImageOffsetX: Int, glImageOffsetY: Int): Boolean {
        // Returns true for every range and offset, including a null range.
        return true
    }


}
