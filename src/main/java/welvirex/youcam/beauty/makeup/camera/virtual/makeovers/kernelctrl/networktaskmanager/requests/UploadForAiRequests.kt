/*
 * Builds a multipart upload of a photo file for AI processing and the parser for its
 * UploadResponse reply. When get() runs, the supplier reads the retention days and brand title
 * from the current consultation item and attaches the file bytes. It signs the file name, a fresh
 * random nonce, region and ttl with S3UploadRequests.md5Signature, then sends the nonce with the
 * form. The converter uses the shared GSON instance.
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.UploadResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit
import org.apache.commons.io.FileUtils

class UploadForAiRequests {

    companion object {

        private var TAG = "UploadForAI"

        @JvmStatic
        fun createUploadRequest(file: File): UrlParamsProvider {
            return UploadForAiRequestSupplier(file)
        }

        @JvmStatic
        fun createUploadResponseHandler(): ResponseConverter<UploadResponse> {
            return ResponseConverter.GsonConverter(
                    GsonBaseResponse.GSON, UploadForAiResponseType())
        }

        private class UploadForAiRequestSupplier(private val file: File) : UrlParamsProvider {

            override fun get(): UrlParams {
                // ttl is the number of days the photo is kept on the server; it is both sent and
                // signed.
                val ttl = ConsultationModeUnit.getConsultationItem()
                    .photoOnSrvDays
                val region = ConsultationModeUnit.getConsultationItem()
                    .getBrandTitle()

                val params = UrlParams(YMKNetworkAPI.getUploadForAiUrl())
                params.setContentType("multipart/form-data")

                // A new nonce is drawn on every get() call, and the same value is both signed and
                // sent, so repeated calls yield different signatures.
                val nonce = S3UploadRequests.randomNonce()

                try {
                    // The whole file is read into memory, and file.name serves as both the part
                    // name and a signature input.
                    params.putFile("file",
                            FileUtils.readFileToByteArray(file), "application/octet-stream",
                            file.name)
                    params.add("ttl", ttl)
                    // Region is omitted from the form when null or empty, yet still passed to the
                    // signature.
                    if (!TextUtils.isEmpty(region)) {
                        params.add("region", region)
                    }
                    params.add("signature",
                            S3UploadRequests.md5Signature(file.name, nonce, region, ttl.toString()))
                    params.add("nonce", nonce)
                } catch (e: Throwable) {
                    throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e))
                }

                // Debug log of the built URL; the file bytes are not included.
                Log.debug(TAG, "UploadForAI request url: " + params.build())

                return params
            }
        }

        internal class UploadForAiResponseType : TypeToken<UploadResponse>()
    }
}
