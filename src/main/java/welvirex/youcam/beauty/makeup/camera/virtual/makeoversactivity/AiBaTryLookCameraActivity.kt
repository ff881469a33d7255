/*
 * Sets a live-setting control key before the parent camera activity is created, and clears it only
 * after the parent has been destroyed.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import android.os.Bundle
import com.pf.makeupcam.camera.LiveLookManager

class AiBaTryLookCameraActivity : CameraActivity() {
    override fun onCreate(bundle: Bundle?) {
        LiveLookManager.setSettingControlKey("AI_BA_TRY_LOOK_LIVE_SETTING_CONTROL_KEY")
        super.onCreate(bundle)
    }

    override fun onDestroy() {
        super.onDestroy()
        LiveLookManager.clearSettingControlKey()
    }

    companion object {
    }
}
