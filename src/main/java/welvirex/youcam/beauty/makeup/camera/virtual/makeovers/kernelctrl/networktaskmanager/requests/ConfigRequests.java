/*
 * Builds the status request and its parser. The request is the status URL with only the common
 * parameters, and the parser turns the reply text into a CategoryResponse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;

/** The status (config) request: when the server last changed each kind of content. */
final class ConfigRequests {

    /**
     * The URL and common parameters are read each time the provider is called.
     */
    static UrlParamsProvider configRequest() {
        return () -> {
            UrlParams params = new UrlParams(YMKNetworkAPI.getStatusUrl());
            YMKNetworkAPI.addCommonParams(params);
            return params;
        };
    }

    /**
     * Checked parse failures from the CategoryResponse constructor are rethrown through
     * ThrowableUtils.asUnchecked.
     */
    static ResponseConverter<CategoryResponse> configParser() {
        return response -> {
            try {
                return new CategoryResponse(response);
            } catch (Throwable e) {
                throw ThrowableUtils.asUnchecked(e);
            }
        };
    }
}
