/*
 * Logs any error from loading the look list, casting the RxJava error value to Throwable before
 * writing it to the error log.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal class PrepareErrorHandler : Consumer<Any> {
    override fun accept(o: Any) {
        onError(o as Throwable)
    }

    fun onError(e: Throwable) {
        Log.error("AiBaTryLookFragment", "prepare data error: ", e)
    }
}
