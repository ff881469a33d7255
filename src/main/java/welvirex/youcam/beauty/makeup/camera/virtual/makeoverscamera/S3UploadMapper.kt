package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import io.reactivex.functions.Function
import io.reactivex.Single
import java.io.File
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.UploadResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests

/**
 * Maps an exported file to an upload stream, for use in a flatMap-style step after the export.
 */
internal object S3UploadMapper : Function<File, Single<UploadResponse>> {

    override fun apply(file: File): Single<UploadResponse> {
        return uploadToS3(file)
    }

    /**
     * Create an [u] to upload image file to S3
     *
     * @param file the [File]
     * @return observable of [UploadResponse]
     */
    fun uploadToS3(file: File): Single<UploadResponse> {
        // The same tag strings are sent with every upload; only the file differs between calls.
        val adapter = NetworkCacheRequests.FileUploadTask(file, true, "Shade", "Y4B_Android")
        return adapter.request()
    }
}
