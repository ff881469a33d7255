/*
 * Receives download events as an Rx consumer and forwards each progress value to a
 * DownloadProgressListener on the activity's UI thread.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import android.app.Activity
import com.pf.common.network.download.DownloadEvent
import io.reactivex.functions.Consumer

class DownloadProgressConsumer(private val activity: Activity, private val listener: AiBaTryLookAdapter.DownloadProgressListener) : Consumer<DownloadEvent> {
    override fun accept(event: DownloadEvent?) {
        // A null event or null progress is dropped without notifying the listener.
        val progress = event?.getProgress() ?: return
        activity.runOnUiThread{listener.onProgress(progress)}
    }

}
