package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import android.hardware.Camera
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl

class AutoFocusMoveListener : Camera.AutoFocusMoveCallback {

    override fun onAutoFocusMoving(start: Boolean, camera: Camera?) {
        Log.debug("onAutoFocusMoving", start.toString())
        // Mirrors the camera's focus state into the shared flag on both start and stop.
        if (start) {
            LiveMakeupCtrl.setCaptureLocked(true)
        } else {
            LiveMakeupCtrl.setCaptureLocked(false)
        }
    }
}
