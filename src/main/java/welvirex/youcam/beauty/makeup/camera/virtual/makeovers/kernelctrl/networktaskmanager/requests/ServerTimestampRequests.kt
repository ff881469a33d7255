/*
 * Supplies what a network task needs to fetch the server timestamp: a provider that builds the
 * request URL and a converter that parses the JSON reply. The provider is one shared object. The
 * @JvmStatic factory methods let Java callers use them without naming the companion.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.pf.common.network.UrlParamsProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UrlParams
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ServerTimestampResponse

class ServerTimestampRequests {
    companion object RequestFactory {
        private object TimestampRequestSupplier : UrlParamsProvider {
            /**
             * Each call builds new UrlParams from YMKNetworkAPI and logs the built URL, but
             * returns the unbuilt params.
             */
            public override fun get(): UrlParams {
                val urlParams: UrlParams = UrlParams(YMKNetworkAPI.getServerTimestampUrl())
                Log.debug("GetServerTimestamp", "GetServerTimestamp request url: " + urlParams.build())
                return urlParams
            }
        }

        @JvmStatic
        fun getTimestampRequest(): UrlParamsProvider {
            return ServerTimestampRequests.RequestFactory.TimestampRequestSupplier
        }

        @JvmStatic
        fun getTimestampParser(): ResponseConverter<ServerTimestampResponse> {
            // The anonymous TypeToken subclass keeps the full type at runtime, so the shared
            // GsonBaseResponse.GSON instance can deserialize into ServerTimestampResponse.
            return ResponseConverter.GsonConverter(GsonBaseResponse.GSON, object : TypeToken<ServerTimestampResponse>() {

            })
        }
    }
}
