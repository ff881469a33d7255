/*
 * Shows progress while queued analytics events are sent through Countly, then shows a completion
 * prompt. The constructor registers a flush listener. show() either starts the flush or, if
 * nothing is pending, jumps to 100% and dismisses after a second. The listener turns
 * remaining-queue counts into a percentage on the UI thread and schedules dismissal when the flush
 * finishes. dismiss() unregisters the listener and opens the prompt, whose confirm button runs
 * actionDone.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.cyberlink.uma.UMA
import com.cyberlink.uma.countly.Countly
import com.pf.common.AppContext
import com.pf.common.utility.Log
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import widget.dialogs.AlertDialog
import widget.dialogs.BaseDialog

class FlushEventsProgressDialog(activity: Activity, private val actionDone: Runnable) : BaseDialog(activity, R.layout.flush_events_progress_dialog, 0) {

    private val statusText: TextView = findViewById(R.id.download_text)
    private val progressBar: ProgressBar = findViewById(R.id.progress_bar)
    /**
     * Running total of events seen in this flush. It grows when the queue refills, and it is at
     * least 1 once a count has arrived, so the percentage has a nonzero denominator.
     */
    private var queueSize: Int = 0
    private var lastProgress: Int = 0

    private val flushListener = object : Countly.FlushListener {
        override fun onQueueSizeChanged(remainingQueueSize: Int) {
            // Example: a first report of 9 remaining sets the total to 10 (10%). A later 8 leaves
            // it at 10 (20%). If the queue then grows from 8 to 12, the total becomes 10 + 12 - 8
            // + 1 = 15, and progress is (15 - 12) * 100 / 15 = 20%.
            if (queueSize == 0) {
                queueSize = remainingQueueSize + 1
            } else if (remainingQueueSize >= lastProgress) {
                queueSize += remainingQueueSize - lastProgress + 1
            }
            AppContext.runOnUiThread(Runnable {
                Log.debug(TAG, "remainingQueueSize: $remainingQueueSize")
                progressBar.progress = (queueSize - remainingQueueSize) * 100 / queueSize
                updateStatusText(progressBar.progress)
            })
            // Stored after the UI update is posted, so the next callback can tell whether new
            // events were added.
            lastProgress = remainingQueueSize
        }

        override fun onFlushDone() {
            Log.debug(TAG, "onFlushDone")
            AppContext.postDelayed(Runnable { dismiss() }, 1000)
        }
    }


    init {
        val prompt = activity.resources.getString(R.string.data_sending)
        statusText.text = String.format(prompt, 0)

        progressBar.max = 100
        Countly.addFlushListener(flushListener)
    }

    override fun show() {
        super.show()
        Log.debug(TAG, "Countly.hasPendingEvents(): " + Countly.hasPendingEvents())

        if (Countly.hasPendingEvents()) {
            UMA.flushEvents()
        } else {
            progressBar.progress = 100
            updateStatusText(100)
            AppContext.postDelayed(Runnable { dismiss() }, 1000)
        }
    }

    override fun dismiss() {
        super.dismiss()
        Countly.removeFlushListener(flushListener)

        //Show complete prompt
        showCompletePrompt()
    }

    private fun updateStatusText(value: Int) {
        val activity = this.activity
        statusText.text = String.format(activity.resources.getString(R.string.data_sending), value)
    }

    private fun showCompletePrompt() {
        AlertDialog.Builder(activity)
            .setDefaultStyle()
            .setMessage(R.string.flush_events_complete_prompt)
            .setPositiveButton(
                R.string.btn_yes
            ) { _, _ -> actionDone.run() }
            .show()
    }

    companion object {
        private const val TAG = "FlushEventsProgressDialog"
    }
}
