/*
 * Shows a kiss-and-try notice whose OK button closes it. Callers pick whether the subtitle
 * describes a new look or a new color.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import widget.dialogs.BaseDialog

class KissAndTryDialog(activity: Activity) : BaseDialog(activity, R.layout.kiss_and_try_dialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<View>(R.id.kissAndTryOkButton).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Reads text through the Globals singleton. True selects the new-look string, and false
     * selects the new-color string.
     */
    fun updateSubtitle(isNewLook: Boolean) {
        val subtitle = findViewById<TextView>(R.id.kissAndTrySubtitle)
        if (isNewLook) {
            subtitle.text = Globals.getInstance().getText(R.string.kiss_n_try_new_look)

        } else {
            subtitle.text = Globals.getInstance().getText(R.string.kiss_n_try_new_color)
        }
    }
}
