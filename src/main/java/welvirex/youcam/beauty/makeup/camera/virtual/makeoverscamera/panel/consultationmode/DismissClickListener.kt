package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import android.content.DialogInterface

/**
 * Shared stateless listener, so one instance serves every dialog's button.
 * Shared dialog button handler that only dismisses the dialog.
 */
internal object DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
