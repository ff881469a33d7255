/*
 * Rx error consumer for the S3 upload. It logs the failure under the ShadeFinderCameraCtrl tag and
 * does nothing else.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object UploadErrorConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        logUploadError(throwable)
    }

    /**
     * Print error info to log
     * @param error the error
     */
    fun logUploadError(error: Throwable) {
        // Nothing is retried or rethrown here; the error is only logged.
        Log.error(TAG, "upload to S3 failed: ", error)
    }

    private val TAG = "ShadeFinderCameraCtrl"
}
