/*
 * Runs a face scan on one photo and, when the scan succeeds, opens the recommendation result page.
 * The photo comes from the cached last result image or from a file path given in the intent. The
 * companion's helpers find the first face, save a padded avatar crop, and build a smaller face
 * crop sized for upload. An RxJava chain uploads that crop with a server timestamp and hands the
 * response back on the main thread. A looping Lottie animation joins the two paths: each repeat
 * checks `processFinished`, and a cancelled animation leads to `openResultPage`, so the upload
 * result is acted on only at the end of an animation cycle.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendationsResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests

import widget.dialogs.AlertDialog

class AiBaPhotoScanActivity : BaseFragmentActivity() {

    private lateinit var photoImageView: ImageView
    private lateinit var backButton: View
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var scanFaceAnimation: LottieAnimationView

    /**
     * Kept only when the response has recommendations, and `openResultPage` reads it once the
     * animation is cancelled.
     */
    private var scanResponse: RecommendationsResponse? = null

    /**
     * Set on the main thread when any response arrives, including null or empty ones, and read by
     * the animation listener on each repeat. The error path does not set it, so after an upload
     * failure the animation keeps looping behind the error dialog.
     */
    private var processFinished = false

    /**
     * Read from the intent extra, false when absent; when true, leaving this screen by back press
     * or the error dialog also opens `AiBaCameraActivity`.
     */
    private var backToCamera = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_photo_scan)
        // Extras are read before `bindViews`, which may start the upload at once, and
        // `setupBackButton` runs last because `backButton` is lateinit until `bindViews` assigns
        // it.
        readIntentExtras()
        bindViews()
        setupBackButton()
    }

    private fun readIntentExtras() {
        intent?.let {
            backToCamera = it.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false)
        }
    }

    private fun bindViews() {
        photoImageView = findViewById(R.id.photoImageView)
        backButton = findViewById(R.id.backButton)
        defaultWatermark = findViewById(R.id.consultation_watermark)
        brandWatermark = findViewById(R.id.consultation_watermark_with_brand)
        scanFaceAnimation = findViewById(R.id.scanFaceAnimation)
        // The watermark is set before `loadPhoto` starts the scan, and `loadPhoto` needs
        // `photoImageView` to be bound already.
        updateWatermark()
        loadPhoto()
    }

    private fun loadPhoto() {
        // A cached bitmap is preferred, and the intent path is used only when none exists; if the
        // path is also empty, no image is shown and no scan starts.
        val savedBitmap = AiBaCache.instance.lastResultImage
        if (savedBitmap != null) {
            photoImageView.setImageBitmap(savedBitmap)
            uploadBitmap(savedBitmap)
        } else {
            intent?.let {
                val imagePath = it.getStringExtra("AI_BA_IMAGE_PATH")
                if (!TextUtils.isEmpty(imagePath)) {
                    Glide.with(this)
                            .asBitmap()
                            .load(imagePath)
                            .transition(com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions().crossFade())
                            .listener(object : RequestListener<Bitmap> {
                                // Returning false lets Glide run its own failure handling on the
                                // target; no scan or error dialog follows a failed load, so the
                                // screen stays idle until back is pressed.
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                                    Log.error("AiBaPhotoScanActivity", "load image failed: ", e)
                                    return false
                                }

                                // Returning false lets Glide still place the bitmap into
                                // `photoImageView`, while the same bitmap is also sent for
                                // scanning.
                                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    Log.info("AiBaPhotoScanActivity", "load image success")
                                    resource?.let {
                                        uploadBitmap(it)
                                    }

                                    return false
                                }
                            })
                            .into(photoImageView)
                }
            }
        }
    }

    private fun setupBackButton() {
        backButton.setOnClickListener(busyController().wrap(View.OnClickListener {
            // Clicks are ignored unless the permission check passes, and the busy-controller
            // wrapper guards the handler.
            if (!PermissionChecker.forActivity(this@AiBaPhotoScanActivity).pass()) {
                return@OnClickListener
            }
            handleBackPress()
        }))
    }

    override fun handleBackPress() {
        // The camera is started before `finish` so its screen replaces this one, and `openCamera`
        // turns off the transition animation.
        if (backToCamera) {
            openCamera()
        }
        finish()
    }

    private fun openCamera() {
        startActivity(Intent(this, AiBaCameraActivity::class.java))
        overridePendingTransition(0, 0)
    }

    private fun updateWatermark() {
        val newWatermarkUrl = QuickLaunchPreferenceHelper.getWatermarkUrl()
        // A non-empty stored URL shows the branded watermark and hides the default one; otherwise
        // the reverse happens, so exactly one watermark is visible.
        if (!TextUtils.isEmpty(newWatermarkUrl)) {
            brandWatermark.setImageURI(Uri.parse(newWatermarkUrl))
            brandWatermark.visibility = View.VISIBLE
            defaultWatermark.visibility = View.GONE
        } else {
            brandWatermark.visibility = View.GONE
            defaultWatermark.visibility = View.VISIBLE
        }
    }


    private fun uploadBitmap(bitmap: Bitmap) {
        // The animation starts before the work is subscribed, so it is already looping while the
        // face detection and the upload run.
        startScanAnimation()
        val bitmapFileObservable = Single.fromCallable {
            // Each preprocessing failure (no face, an empty rect, a too-small area, or a failed
            // crop) is thrown as `PreProcessedImageException`, which ends the chain in the error
            // consumer.
            detectFaceRect(bitmap) ?: throw PreProcessedImageException("Pre-ProcessImage failed!")
        }.map {
            when {
                it.isEmpty -> throw PreProcessedImageException("Pre-ProcessImage failed!")
                else -> it
            }
        }.map {
            // This step has a side effect: it saves the padded avatar crop and sets
            // `avatarImagePath` before the rect is expanded for the upload crop.
            saveCroppedFace(bitmap, it)
            expandRectWithMargin(bitmap.width, bitmap.height, it)
        }.map {
            when {
                isLargeEnough(it) -> it
                else -> throw PreProcessedImageException("Pre-ProcessImage failed!")
            }
        }.map {
            // The resulting bitmap is paired with the default export settings and written to a
            // temp file by the exporter.
            cropBitmap(bitmap, it) ?: throw PreProcessedImageException("Pre-ProcessImage failed!")
        }.map { Pair.create(it, Exporter.Defaults.DEFAULT) }.map(Globals.getInstance().exporter.saveToFile)

        // `subscribeOn(Schedulers.io())` moves the detection, the cropping, the file writing and
        // the requests off the main thread, and the result is then delivered back on the main
        // thread.
        addDisposable(bitmapFileObservable.flatMap { temp: File ->
            val deleteAction = Action {
                try {
                    val filename = temp.absolutePath
                    if (temp.delete()) {
                        Exporter.removeFile(filename)
                    }
                } catch (ignore: Throwable) {
                    //Do nothing
                }
            }
            // The server timestamp is fetched first because the recommendations request needs it
            // together with the file.
            NetworkCacheRequests.ServerTimestampRequest()
                    .request()
                    .flatMap { response ->
                        NetworkCacheRequests.RecommendationsRequest(temp, response.serverTimestamp)
                                .request()
                    }
                    .doFinally(deleteAction)
        }.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(Consumer { response ->
            Log.info("AiBaPhotoScanActivity", "process and upload image success with response: $response")
            // Set before the response is checked, so the animation stops even when an error dialog
            // follows.
            processFinished = true
            when {
                response == null -> {
                    showErrorDialog(R.string.ai_ba_face_incorrect_message)
                }
                CollectionUtils.isEmpty(response.recommendations) -> {
                    showErrorDialog(R.string.ai_ba_no_look_recommendations_message)
                }
                else -> {
                    scanResponse = response
                    AiBaCache.instance.currentResponse = response
                }
            }

        }, Consumer<Throwable> { ex ->
            Log.error("AiBaPhotoScanActivity", "process and upload image failed: ", ex)
            showErrorDialog(when {
                // A missing network, or a socket timeout found as the cause, shows the network
                // message; every other failure, including every `PreProcessedImageException`,
                // shows the face message.
                !YMKNetworkAPI.isNetworkAvailable() || ex.cause is SocketTimeoutException -> R.string.network_not_available
                else -> R.string.ai_ba_face_incorrect_message
            })
        }))
    }

    private fun openResultPage() {
        // Reached from the animation's cancel callback, so it navigates only when the permission
        // check passes and a stored response with recommendations exists.
        if (!PermissionChecker.forActivity(this).pass()) {
            return
        }
        scanResponse?.let {
            when {
                // `avatarImagePath` is a companion field that starts empty and is set by
                // `saveCroppedFace`, so navigation waits until an avatar has been saved.
                !CollectionUtils.isEmpty(it.recommendations) && !TextUtils.isEmpty(avatarImagePath) -> {
                    startActivity(Intent(this, AiBaResultPageActivity::class.java)
                            .putExtra("AI_BA_AVATAR_IMAGE_PATH", avatarImagePath)
                            .putExtra("AI_BA_IMAGE_PATH", intent.getStringExtra("AI_BA_IMAGE_PATH"))
                            .putExtra("AI_BA_IS_SAMPLE_PHOTO", intent.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false)))
                    finish()
                }
            }
        }
    }

    private fun showErrorDialog(res: Int) {
        if (!PermissionChecker.forActivity(this).pass()) {
            return
        }
        // The dialog cannot be cancelled, so OK is its only exit; OK may reopen the camera and
        // finishes the screen, and dismissing it also clears the AI BA disk cache.
        AlertDialog.Builder(this).setCancelable(false).setPositiveButton(R.string.dialog_Ok) { dialog, which ->
            if (backToCamera) {
                openCamera()
            }
            finish()
        }.setMessage(res).create().apply {
            setOnDismissListener {
                AiBaCache.instance.clearDiskCache()
                finish()
            }
            show()
        }
    }

    private fun startScanAnimation() {
        scanFaceAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator?) {
                // Polled at the end of each loop: once the work is done the animation is
                // cancelled, which triggers `onAnimationCancel` and through it the navigation
                // attempt.
                if (processFinished) {
                    animation?.cancel()
                } else {
                    scanFaceAnimation.resumeAnimation()
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
                openResultPage()
            }
        })
        scanFaceAnimation.visibility = View.VISIBLE
        scanFaceAnimation.playAnimation()
    }

    companion object {
        /**
         * Held in the companion, so it outlives this activity instance and keeps the last saved
         * avatar path for later instances.
         */
        private var avatarImagePath: String = ""

        private fun detectFaceRect(bitmap: Bitmap): Rect? {
            val buffer = ViewBuffer(bitmap)
            // Only the first detected face is used, and its rect falls back to an empty `Rect()`,
            // which the chain rejects through `isEmpty`.
            val faces = VenusHelper.getEngine().detectFaces(buffer, UIImageOrientation.ImageRotate0)
            return when {
                CollectionUtils.isEmpty(faces) -> null
                else -> faces[0].rect.or(Rect())
            }
        }

        private fun cropBitmap(bitmap: Bitmap, rect: Rect): Bitmap? {
            // Checks the size again so a direct call cannot pass a rect whose shorter side is 160
            // or less.
            if (!isLargeEnough(rect)) {
                return null
            }

            val outputRect = computeScaledSize(rect)
            val outputBitmap = Bitmap.createBitmap(outputRect.width(), outputRect.height(), bitmap.config)
            // Draws only the `rect` region of the source, scaled into the 0-based output rect with
            // bitmap filtering.
            Canvas(outputBitmap).drawBitmap(bitmap, rect, outputRect, Paint(Paint.FILTER_BITMAP_FLAG))

            return outputBitmap
        }

        // Crops the face with a surrounding margin and stores it as the avatar image.
        private fun saveCroppedFace(bitmap: Bitmap, rect: Rect) {
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            val faceWidth = rect.width()
            val faceHeight = rect.height()
            val edgeMarginHorizontalRatio: Float
            val edgeMarginTopHeightRatio: Float
            val edgeMarginBottomHeightRatio: Float

            if (faceWidth > faceHeight) {                //maybe profile faces
                (faceWidth * 1f).toInt().toFloat().let {
                    edgeMarginHorizontalRatio = 0.5f * it
                    edgeMarginTopHeightRatio = (faceWidth - faceHeight).div(2) + 0.6f * it
                    edgeMarginBottomHeightRatio = (faceWidth - faceHeight).div(2) + 0.4f * it
                }
            } else {            //portrait faces
                (faceHeight * 1f).toInt().toFloat().let {
                    edgeMarginHorizontalRatio = (faceHeight - faceWidth).div(2) + (0.5f * it)
                    edgeMarginTopHeightRatio = 0.6f * it
                    edgeMarginBottomHeightRatio = 0.4f * it
                }
            }
            // Each edge is clamped to the bitmap, so a face near a border gives a smaller,
            // off-centre crop; for example, a face at left 100 with a margin of 200 is clamped to
            // 0.
            val leftEdgeMargin = (rect.left - edgeMarginHorizontalRatio).toInt().let {
                if (it < 0) {
                    0
                } else {
                    it
                }
            }
            val rightEdgeMargin = (rect.right + edgeMarginHorizontalRatio).toInt().let {
                if (it > bitmapWidth) {
                    bitmapWidth
                } else {
                    it
                }
            }
            val topEdgeMargin = (rect.top - edgeMarginTopHeightRatio).toInt().let {
                if (it < 0) {
                    0
                } else {
                    it
                }
            }
            val bottomEdgeMargin = (rect.bottom + edgeMarginBottomHeightRatio).toInt().let {
                if (it > bitmapHeight) {
                    bitmapHeight
                } else {
                    it
                }
            }
            val margin = Rect(leftEdgeMargin, topEdgeMargin, rightEdgeMargin, bottomEdgeMargin)
            val faceBitmap = Bitmap.createBitmap(bitmap, margin.left, margin.top, margin.width(), margin.height())
            avatarImagePath = AiBaCache.instance.saveBitmapToFile(faceBitmap)
        }

        // Grows the face rect slightly, with extra room above, clamped to the bitmap bounds.
        private fun expandRectWithMargin(bitmapWidth: Int, bitmapHeight: Int, rect: Rect): Rect {
            // Each side grows by int(8.7%), capped at the bitmap size, and the growth is split
            // evenly; the top gets four times the half-margin. For example, a 400x400 face at
            // (100,300,500,700) in a 1000x1000 bitmap grows by 34, giving half-margins of 17 and
            // the rect (83,232,517,717).
            val faceWidth = rect.width()
            val faceHeight = rect.height()
            val expandWidth = faceWidth + (faceWidth * 0.087f).toInt()
            val expandHeight = faceHeight + (faceHeight * 0.087f).toInt()
            val widthMargin = ((if (expandWidth > bitmapWidth) bitmapWidth else expandWidth) - faceWidth).toFloat() * 0.5f
            val heightMargin = ((if (expandHeight > bitmapHeight) bitmapHeight else expandHeight) - faceHeight).toFloat() * 0.5f
            val topHeightMargin = heightMargin * 3

            val leftEdgeMargin = (rect.left - widthMargin).toInt().let {
                if (it < 0) {
                    0
                } else {
                    it
                }
            }
            val rightEdgeMargin = (rect.right + widthMargin).toInt().let {
                if (it > bitmapWidth) {
                    bitmapWidth
                } else {
                    it
                }
            }
            val topEdgeMargin = (rect.top.minus(heightMargin) - topHeightMargin).toInt().let {
                if (it < 0) {
                    0
                } else {
                    it
                }
            }
            val bottomEdgeMargin = (rect.bottom + heightMargin).toInt().let {
                if (it > bitmapHeight) {
                    bitmapHeight
                } else {
                    it
                }
            }
            return Rect(leftEdgeMargin, topEdgeMargin, rightEdgeMargin, bottomEdgeMargin)
        }

        private fun isLargeEnough(rect: Rect): Boolean {
            val width = rect.width()
            val height = rect.height()
            // Checks the shorter side against 160; a square rect is checked by its width. For
            // example, 300x161 passes and 300x160 fails.
            return if (width > height) height > 160 else width > 160
        }

        /**
         * Used to compute a sub-image's [Rect] which can meet the input
         * dimension requirement.
         *
         * @return sub-image's [Rect]
         */
        private fun computeScaledSize(rect: Rect): Rect {
            val width = rect.width()
            val height = rect.height()
            val faceResultDimension = 160
            val outputWidth: Int
            val outputHeight: Int
            // The shorter side becomes 160 and the other is scaled to match and rounded up. For
            // example, 434x485 gives width 160 and height ceil(160/434*485) = ceil(178.8) = 179.
            if (width < height) {
                outputWidth = faceResultDimension
                outputHeight = Math.ceil(outputWidth / width.toDouble() * height.toDouble()).toInt()
            } else {
                outputHeight = faceResultDimension
                outputWidth = Math.ceil(outputHeight / height.toDouble() * width.toDouble()).toInt()
            }
            return Rect(0, 0, outputWidth, outputHeight)
        }
    }

    /**
     * Extends IOException so preprocessing failures are caught with other I/O errors in the
     * subscriber, and they map to the face-incorrect message unless the network is down.
     */
    private class PreProcessedImageException(errorMsg: String) : IOException(errorMsg)
}
