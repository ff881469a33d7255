/*
 * Rx success consumer for the S3 upload. It writes the UploadResponse to the debug log under the
 * ShadeFinderCameraCtrl tag, with no other effect.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.UploadResponse

internal object UploadSuccessConsumer : Consumer<UploadResponse> {

    override fun accept(response: UploadResponse) {
        logUploadResponse(response)
    }

    /**
     * Print the upload response to log
     * @param response the [UploadResponse]
     */
    fun logUploadResponse(response: UploadResponse) {
        // The response is logged through its string form, so the detail shown depends on
        // UploadResponse's toString.
        Log.debug(TAG, "upload to S3 response: $response")
    }

    private val TAG = "ShadeFinderCameraCtrl"
}
