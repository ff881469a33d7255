/*
 * Builds the request and response parser for fetching AI product recommendations for an uploaded
 * image. createRequest captures the image URL and eye-shadow flag in a supplier. The query
 * parameters are only assembled when the network layer calls get(), and the brand is read from the
 * current consultation item at that moment. createResponseHandler parses the reply with the shared
 * GSON instance into RecommendProductsResponse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests

import com.cyberlink.uma.internal.ThrowableUtils
import com.google.gson.reflect.TypeToken
import com.pf.common.network.UrlParamsProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UrlParams
import java.util.Objects
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendProductsResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit

class RecommendProductsRequests {

    companion object {

        private var TAG = "GetAIRecommendProducts"
        /**
         * This value is sent as upload_option on every recommendation request.
         */
        private var UPLOAD_OPTION = "take_photo"

        @JvmStatic
        fun createRequest(imageUrl: String, mainColorEyeShadow: Boolean): UrlParamsProvider {
            // Nothing is read here; the brand and URL are looked up later, each time get() is
            // called.
            return RecommendProductsRequestSupplier(imageUrl, mainColorEyeShadow)
        }

        @JvmStatic
        fun createResponseHandler(): ResponseConverter<RecommendProductsResponse> {
            return ResponseConverter.GsonConverter(
                    GsonBaseResponse.GSON, RecommendProductsResponseType())
        }

        private class RecommendProductsRequestSupplier constructor(private val imageUrl: String, private val mainColorEyeShadow: Boolean) : UrlParamsProvider {

            override fun get(): UrlParams {
                val params = UrlParams(YMKNetworkAPI.getAiRecommendProductsUrl())
                // Any throwable from building the parameters is rethrown unchecked, and
                // requireNonNull guarantees a non-null throwable reaches the throw.
                try {
                    params.add("imageUrl", imageUrl)
                    params.add("brandId", ConsultationModeUnit.getConsultationItem().getBrandGuid())
                    params.add("upload_option", UPLOAD_OPTION)
                    // Booleans go out as the strings "true" or "false".
                    params.add("redis", true.toString())
                    params.add("maincoloreyeshadow", mainColorEyeShadow.toString())
                } catch (e: Throwable) {
                    throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e))
                }

                // This logs the fully built URL, parameters included, at debug level.
                Log.debug(TAG, "GetAIRecommendProducts request url: " + params.build())

                return params
            }
        }

        /**
         * The subclass keeps the generic type at runtime so Gson knows which class to build.
         */
        internal class RecommendProductsResponseType : TypeToken<RecommendProductsResponse>()
    }

}
