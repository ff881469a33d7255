/*
 * Runs the shared camera activity under the live-preview setting control key, which is set before
 * parent creation and cleared after parent destruction. It also handles request code 1205 itself
 * by refreshing the purchase state.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import android.content.Intent
import android.os.Bundle
import com.pf.makeupcam.camera.LiveLookManager
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo

class LivePreviewActivity : CameraActivity() {
    override fun onCreate(bundle: Bundle?) {
        LiveLookManager.setSettingControlKey("LIVE_PREVIEW_LIVE_SETTING_CONTROL_KEY")
        super.onCreate(bundle)
    }

    override fun onDestroy() {
        super.onDestroy()
        LiveLookManager.clearSettingControlKey()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Request 1205 never reaches the parent. It refreshes the purchase state with the
        // purchased flag read from IAPInfo, whatever the result code.
        if (requestCode == 1205) {
            val iap = IAPInfo.getInstance()
            refreshPurchaseState(true, iap.isPurchased())
        } else super.onActivityResult(requestCode, resultCode, intent)
    }

    companion object {
    }
}
