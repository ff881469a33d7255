/*
 * Callable that turns a live makeup capture result into a bitmap. It first records the take-photo
 * camera type and starts a consultation session, then prefers an extracted face image and falls
 * back to a thumbnail.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import android.graphics.Bitmap
import com.pf.makeupcam.camera.LiveMakeupCtrl
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.EventHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit
import java.util.concurrent.Callable

class TakePhotoCallable internal constructor(private val captureResult: LiveMakeupCtrl.CaptureResult?) :
    Callable<Bitmap?> {
    override fun call(): Bitmap? {
        return captureBitmap()
    }

    fun captureBitmap(): Bitmap? {
        EventHelper.setCamType(EventHelper.CamType.AI_TRANSFER_TAKE_PHOTO)
        ConsultationModeUnit.SessionTracker.start()
        // A null result, null image or recycled image throws PreProcessedImageException, after the
        // tracking calls above have already run.
        if (captureResult == null || captureResult.originalImage == null || captureResult.originalImage!!.isRecycled) {
            throw AiRecommendCameraCtrl.PreProcessedImageException("Pre-ProcessImage failed!")
        }
        var faceResult: Bitmap? =
            AiRecommendCameraCtrl.ResultImageHelper.extractFace(AiRecommendCameraCtrl.helper, captureResult)

        // Thumbnail fallback; the result is null only if both helpers return null.
        if (faceResult == null) {
            faceResult =
                AiRecommendCameraCtrl.ResultImageHelper.makeThumbnail(AiRecommendCameraCtrl.helper, captureResult)
        }
        return faceResult
    }
}
