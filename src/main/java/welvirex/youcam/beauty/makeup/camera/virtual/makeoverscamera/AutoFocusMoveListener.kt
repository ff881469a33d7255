package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import android.hardware.Camera
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl

/**
 * Mirrors autofocus motion into the live makeup focus flag.
 */
class AutoFocusMoveListener internal constructor() : Camera.AutoFocusMoveCallback {
    override fun onAutoFocusMoving(success: Boolean, camera: Camera?) {
        Log.debug("onAutoFocusMoving", success.toString())
        // Passes success straight through as the focus-moving flag.
        // Mirrors the camera's focus state into the shared flag on both start and stop.
        if (success) {
            LiveMakeupCtrl.setCaptureLocked(true)
        } else {
            LiveMakeupCtrl.setCaptureLocked(false)
        }
    }
}
