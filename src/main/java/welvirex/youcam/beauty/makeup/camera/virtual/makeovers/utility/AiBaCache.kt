/*
 * Keeps one shared set of recommendation state: the current RecommendationsResponse, a map from
 * response ids to looks, the selected look id and two bitmaps. The outer object holds the private
 * fields. AiBaCacheManager, exposed as the single instance, reads and writes those fields through
 * its properties, so every caller sees the same state. Images come in through loadImage, which
 * fetches them with Glide on an IO thread and keeps a copy. clearResources first deletes the
 * mapped looks, then resets the fields, deletes the aiba folder and recycles both bitmaps.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.pf.common.utility.BitmapUtils
import com.pf.common.utility.FileUtils
import com.pf.common.utility.Log
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendationsResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.TempFolderHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

object AiBaCache {

    /**
     * Log tag used by the Glide listener and the clean-up loggers.
     */
    private val tag: String = "AiBaUtils"
    @JvmField
    val instance  = AiBaCacheManager()
    /**
     * Sentinel response that currentResponse starts at and that the clean-up task resets it to.
     */
    private val emptyResponse: RecommendationsResponse = RecommendationsResponse()

    /**
     * Folder for bitmaps written by saveBitmapToFile; clearDiskCache deletes the whole folder, so
     * anything else placed here is also removed on clean-up.
     */
    private val aibaDir: String = TempFolderHelper.getTempFolderPath() + "/aiba/"

    /**
     * Maps a response id to a look; its values are the looks passed to PanelDataCenter.deleteLooks
     * before the clean-up task clears the map.
     */
    private val responseIdToLookId = mutableMapOf<String, String>()

    private var currentResponse: RecommendationsResponse = emptyResponse
    /**
     * Selected look id, which lookName compares against each recommendation id as text; unlike the
     * other fields, clean-up does not reset it.
     */
    private var lookId = ""

    /**
     * Holds a copy of the bitmap from the most recent successful loadImage; clearResources recycles it and
     * sets it to null.
     */
    private var lastImage: Bitmap? = null

    /**
     * Set only through the manager's lastResultImage property; clean-up recycles it, so callers
     * must not draw it after clearResources.
     */
    private var lastResultImage: Bitmap? = null

    @JvmStatic
    fun loadImage(context: Context, imageUrl: String) : Single<Bitmap> {
        return instance.loadImage(context, imageUrl)
    }

    @SuppressLint("CheckResult")
    @JvmStatic
    fun clearResources(onFinally: Action) {
        instance.clearResources(onFinally)
    }

    @JvmStatic
    val currentLookId: String
        get() = instance.lookName

    @JvmStatic
    val currentImage: Bitmap?
        get() = instance.lastImage

    class AiBaCacheManager {
        var currentResponse: RecommendationsResponse
            get() = AiBaCache.currentResponse
            set(value) {
                AiBaCache.currentResponse = value
            }

        val emptyResponse: RecommendationsResponse
            get() = AiBaCache.emptyResponse

        var lastResultImage: Bitmap?
            get() = AiBaCache.lastResultImage
            set(value) {
                AiBaCache.lastResultImage = value
            }

        val lastImage: Bitmap?
            get() = AiBaCache.lastImage

        val lookIdValue: String
            get() = AiBaCache.lookId

        val lookName: String
            get() {
               val look = (currentResponse.recommendations).find {
                    lookIdValue == it.id.toString()
                }
                return if (look != null) {
                    (currentResponse.basePath + look.largeThumbnail)
                } else {
                    ""
                }
            }

        /**
         * Writes the bitmap as a JPEG under the aiba folder, named by a millisecond timestamp, and
         * returns its absolute path; a recycled bitmap yields an empty string and nothing is
         * written.
         */
        fun saveBitmapToFile(image: Bitmap) : String {
            if (image.isRecycled) {
                return ""
            }

            val timeStamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(System.currentTimeMillis())
            val destFile = File(aibaDir)
            // The folder is created on demand because clearDiskCache removes it entirely.
            if (!destFile.exists()) {
                destFile.mkdirs()
            }

            val fileName = "$timeStamp.jpg"

            val file = File(destFile, fileName).also {
                BitmapUtils.saveToFile(image, Bitmap.CompressFormat.JPEG, it.absolutePath)
            }

            return file.absolutePath
        }

        fun clearDiskCache() {
            FileUtils.deleteRecursively(File(aibaDir))
        }

        fun putLookId(id: String, look: String) {
            responseIdToLookId[id] = look
        }

        /**
         * Returns an empty string for an unknown response id instead of null.
         */
        fun getLookId(id: String) : String {
            return if (responseIdToLookId.containsKey(id)) {
                responseIdToLookId[id]!!
            } else {
                ""
            }
        }

        fun setLookId(id: String) {
            lookId = id
        }

        private fun updateLastImage(image: Bitmap) {
            // Keeps an immutable copy so that recycling the source bitmap does not invalidate
            // lastImage; a bitmap with no config falls back to ARGB_8888.
            AiBaCache.lastImage = image.copy(image.config ?: Bitmap.Config.ARGB_8888, false)
        }

        // Deletes the cached looks, then resets the state and recycles the bitmaps.
        @SuppressLint("CheckResult")
        fun clearResources(onFinally: Action) {
            // deleteLookEntries copies the map's values when this chain is built, before
            // CleanResourcesTask clears the map. The completion and error loggers are delivered on
            // the main thread.
            deleteLookEntries().andThen(
                Completable.fromRunnable(CleanResourcesTask)
            ).doFinally(
                onFinally
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(
                CleanCompletedLogger,
                CleanErrorLogger
            )
        }

        private object CleanResourcesTask : Runnable {
            override fun run() {
                // Runs only after the look deletion completes; it resets the state and removes the
                // saved files, so later reads start from the empty response.
                currentResponse = emptyResponse

                responseIdToLookId.clear()

                instance.clearDiskCache()

                // Recycling frees the pixel memory at once; the fields are then set to null so
                // that currentImage returns null rather than a recycled bitmap.
                lastImage?.recycle()
                lastImage = null
                lastResultImage?.recycle()
                lastResultImage = null
            }
        }

        private object CleanCompletedLogger : Action {
            override fun run() {
                Log.debug(tag, "cleanResources completed.")
            }
        }

        private object CleanErrorLogger : Consumer<Throwable> {
            override fun accept(e: Throwable?) {
                Log.error(tag, "cleanResources failed: ", e)
            }
        }

        /**
         * Waits on Glide's future on an IO thread; on success the bitmap is copied into lastImage
         * before subscribers receive it, and a failed load reaches the subscriber as an error.
         */
        fun loadImage(context: Context, imageUrl: String) : Single<Bitmap> {
            return Single.fromFuture(Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .addListener(GlideLoadListener())
                .submit()
            ).subscribeOn(
                Schedulers.io()
            ).doOnSuccess(
                BitmapStoreConsumer()
            )
        }

        private fun deleteLookEntries() =
            PanelDataCenter.deleteLooks(ArrayList(responseIdToLookId.values))

        /**
         * Only logs; returning false from both callbacks lets Glide complete the submitted future
         * as usual.
         */
        private class GlideLoadListener : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean
            ): Boolean {
                Log.error(tag, "onLoadFailed: ", e)
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                Log.debug(tag, "onResourceReady")
                return false
            }

        }

        /**
         * Stores a copy of each loaded bitmap as lastImage, replacing the previous one without recycling it.
         */
        private class BitmapStoreConsumer : Consumer<Bitmap> {
            override fun accept(bitmap: Bitmap?) {
                handleBitmap(bitmap)
            }

            private fun handleBitmap(bitmap: Bitmap?) {
                if (bitmap != null) {
                    instance.updateLastImage(bitmap)
                }
            }

        }
    }
}
