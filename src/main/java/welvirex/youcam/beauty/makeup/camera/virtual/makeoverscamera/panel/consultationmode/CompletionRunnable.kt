/*
 * Wraps a DownloadProgressListener as an Rx Action, so that ending a stream calls onFinished.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import io.reactivex.functions.Action

class CompletionRunnable(private val listener: AiBaTryLookAdapter.DownloadProgressListener): Action {
    override fun run() {
        listener.onFinished()
    }

}
