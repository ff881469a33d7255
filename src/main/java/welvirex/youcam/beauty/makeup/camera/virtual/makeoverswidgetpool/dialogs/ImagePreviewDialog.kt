/*
 * Shows a bitmap preview with OK and cancel buttons that report to a PreviewCallback and close the
 * dialog. The buttons are wired only when setPreviewImage is called.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import widget.dialogs.BaseDialog

class ImagePreviewDialog(activity: Activity) : BaseDialog(activity, R.layout.ai_recommend_preview_dialog) {

    /**
     * Optional. While it is null, button clicks just close the dialog.
     */
    private var callback: PreviewCallback? = null

    fun setPreviewImage(previewImage: Bitmap?) {
        (findViewById<View>(R.id.previewOriginal) as ImageView).setImageBitmap(previewImage)
        findViewById<View>(R.id.okButton).setOnClickListener {
            // The callback runs before dismiss(), because dismiss() clears it and removes the
            // bitmap from the view.
            callback?.onConfirm()
            dismiss()
        }
        findViewById<View>(R.id.cancelButton).setOnClickListener {
            callback?.onCancel()
            dismiss()
        }

    }

    fun setCallback(callback: PreviewCallback) {
        this.callback = callback
    }

    override fun dismiss() {
        callback = null
        (findViewById<View>(R.id.previewOriginal) as ImageView).setImageBitmap(null)
        super.dismiss()
    }

    interface PreviewCallback {
        fun onConfirm()
        fun onCancel()
    }
}
