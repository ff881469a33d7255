/*
 * Opens a KissAndTryDialog over the given activity, with its subtitle turned on or off by
 * showSubtitle.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit

import android.app.Activity
import com.pf.common.utility.PermissionChecker
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.KissAndTryDialog

/**
 * 用来显示 dialog 的工具类
 */
class DialogLauncher {

    companion object {

        @JvmStatic
        fun show(activity: Activity, showSubtitle: Boolean) {
            // If the activity fails its permission check, nothing is shown and the call simply
            // returns.
            if (!PermissionChecker.forActivity(activity).pass()) {
                return
            }

            val kissAndTryDialog = KissAndTryDialog(activity)
            kissAndTryDialog.updateSubtitle(showSubtitle)
            kissAndTryDialog.show()
        }
    }
}
