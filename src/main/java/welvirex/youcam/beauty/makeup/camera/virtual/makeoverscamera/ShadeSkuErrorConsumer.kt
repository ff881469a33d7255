/*
 * Rx error consumer for the getAllSkusShadeResult flow. It only logs the throwable under the
 * ShadeFinderCameraCtrl tag.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object ShadeSkuErrorConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        onSkuError(throwable)
    }

    /**
     * Error case
     * @param error the error
     */
    fun onSkuError(error: Throwable) {
        // The error is not rethrown, so handling stops at this log entry.
        Log.error(TAG, "[getAllSkusShadeResult] - failed with error: ", error)
    }

    private val TAG = "ShadeFinderCameraCtrl"
}
