/*
 * Builds the request and response parser for looking up a single store by its id. createRequest
 * captures the id, and get() later attaches it to the store endpoint URL. The reply is parsed with
 * the shared GSON instance into StoreResponse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.pf.common.network.UrlParamsProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.UrlParams
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.StoreResponse

class StoreRequests2 {

    companion object {

        @JvmStatic
        fun createRequest(storeId: String): UrlParamsProvider {
            return StoreRequestSupplier(storeId)
        }

        @JvmStatic
        fun createResponseHandler(): ResponseConverter<StoreResponse> {
            return ResponseConverter.GsonConverter(
                    GsonBaseResponse.GSON, StoreResponseType())
        }

        /**
         * The subclass keeps the generic type at runtime so the Gson converter can build
         * StoreResponse.
         */
        internal class StoreResponseType : TypeToken<StoreResponse>()

        private class StoreRequestSupplier constructor(private val storeId: String) : UrlParamsProvider {

            override fun get(): UrlParams {
                val params = UrlParams(YMKNetworkAPI.getStoreUrl())
                // The id is added as given; an empty string is still sent.
                params.add("storeId", storeId)
                return params
            }
        }
    }
}
