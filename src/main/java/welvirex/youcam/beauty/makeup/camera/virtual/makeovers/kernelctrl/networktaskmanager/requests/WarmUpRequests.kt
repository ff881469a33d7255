/*
 * Builds a bare request to the warm-up endpoint, with no parameters and no response converter.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests

import com.pf.common.network.UrlParamsProvider
import com.pf.common.utility.Log
import com.pf.common.utility.UrlParams
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI

class WarmUpRequests {

    companion object {

        private var TAG = "WarmUp"

        @JvmStatic
        fun createRequest(): UrlParamsProvider {
            // Each get() call builds a fresh UrlParams from the current warm-up URL and logs it at
            // debug level.
            return object : UrlParamsProvider {
                override fun get(): UrlParams {
                    val params = UrlParams(YMKNetworkAPI.getWarmUpUrl())

                    Log.debug(TAG, "WarmUp request url: " + params.build())

                    return params
                }
            }
        }
    }
}
