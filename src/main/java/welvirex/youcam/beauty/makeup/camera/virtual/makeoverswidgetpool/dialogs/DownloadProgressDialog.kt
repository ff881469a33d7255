/*
 * Shows a download progress bar with a message and can hide itself when progress reaches the
 * maximum. Callers set the maximum first and then push values through setProgressValue. The back
 * key is swallowed, so the user can't close it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs

import android.app.Activity
import android.view.KeyEvent
import android.widget.ProgressBar
import android.widget.TextView
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import widget.dialogs.BaseDialog

/**
 * @param hideOnComplete   If is true, progress dialog will be hidden automatically when
 * progress reaches max while calling setProgressValue().
 */
class DownloadProgressDialog(activity: Activity, private val hideOnComplete: Boolean, resId: Int) : BaseDialog(activity, resId) {
    private val messageView: TextView = findViewById(R.id.download_text)
    private val progressBar: ProgressBar = findViewById(R.id.progress_bar)

    fun setMessage(resId: Int) {
        messageView.setText(resId)
    }

    fun setProgressValue(progress: Int) {
        progressBar.progress = progress

        // The passed value is compared, not the bar's clamped value. With max 100, a call with 100
        // hides the dialog, but a call with 120 does not.
        if (hideOnComplete && progress == progressBar.max) {
            hide()
        }
    }

    fun setMaxProgress(progressMax: Int) {
        progressBar.max = progressMax
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event)
    }
}
