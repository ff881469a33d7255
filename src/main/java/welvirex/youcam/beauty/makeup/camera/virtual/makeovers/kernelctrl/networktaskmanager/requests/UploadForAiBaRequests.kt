/*
 * Builds a multipart upload of a photo file for AI analysis and the parser for its reply. The
 * supplier reads the retention days and brand title from the current consultation item when get()
 * runs, and attaches the file bytes. It then signs the file name, caller-supplied timestamp,
 * region and ttl with S3UploadRequests.md5Signature and sends the timestamp alongside. The reply
 * is parsed with the shared GSON instance into RecommendationsResponse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests

import android.text.TextUtils
import com.cyberlink.uma.internal.ThrowableUtils
import com.google.gson.reflect.TypeToken
import com.pf.common.network.UrlParamsProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UrlParams
import java.io.File
import java.util.Objects
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendationsResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit
import org.apache.commons.io.FileUtils

class UploadForAiBaRequests {

    companion object {

        private var TAG = "UploadForAIBA"

        @JvmStatic
        fun createUploadRequest(file: File, timestamp: Long): UrlParamsProvider {
            return UploadForAiBaRequestSupplier(file, timestamp)
        }

        @JvmStatic
        fun createResponseHandler(): ResponseConverter<RecommendationsResponse> {
            return ResponseConverter.GsonConverter(
                    GsonBaseResponse.GSON, UploadForAiBaResponseType())
        }

        private class UploadForAiBaRequestSupplier constructor(private val file: File, private val timestamp: Long) : UrlParamsProvider {

            override fun get(): UrlParams {
                // ttl is the number of days the photo is kept on the server; it is both sent and
                // signed.
                val ttl = ConsultationModeUnit.getConsultationItem()
                    .photoOnSrvDays
                val region = ConsultationModeUnit.getConsultationItem()
                    .getBrandTitle()

                val params = UrlParams(YMKNetworkAPI.getUploadForAiBaUrl())
                params.setContentType("multipart/form-data")

                try {
                    // The whole file is read into memory here, and file.name is used both as the
                    // part's file name and inside the signature, so the two always match.
                    params.putFile("file",
                        FileUtils.readFileToByteArray(file), "application/octet-stream",
                        file.name)
                    params.add("ttl", ttl)
                    // Region is left out of the form when null or empty, but the same value is
                    // still passed into the signature.
                    if (!TextUtils.isEmpty(region)) {
                        params.add("region", region)
                    }
                    // The signed timestamp is the same one sent below, so the server can check the
                    // signature against the fields it receives.
                    params.add("signature",
                            S3UploadRequests.md5Signature(file.name, timestamp.toString(), region, ttl.toString()))
                    params.add("timestamp", timestamp)
                } catch (e: Throwable) {
                    throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e))
                }

                // This logs the built URL at debug level; file bytes are not part of the message.
                Log.debug(TAG, "UploadForAIBA request url: " + params.build())

                return params
            }
        }

        internal class UploadForAiBaResponseType : TypeToken<RecommendationsResponse>()
    }
}
