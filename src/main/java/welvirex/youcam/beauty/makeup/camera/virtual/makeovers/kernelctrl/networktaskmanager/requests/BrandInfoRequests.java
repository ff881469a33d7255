/*
 * Builds the request and the response parser for one brand's details. The request side makes a
 * UrlParams for the brand-info URL with the common parameters and the brand id. The parser side
 * turns the raw reply text into a BrandInfoResponse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandInfoResponse;

final class BrandInfoRequests {

    /**
     * The lambda builds a new UrlParams each time it is called, so the URL and common parameters
     * are read when the request is made, not when the provider is created.
     */
    static UrlParamsProvider brandInfoRequest(final String brandId) {
        return () -> {
            UrlParams params = new UrlParams(YMKNetworkAPI.getBrandInfoUrl());
            YMKNetworkAPI.addCommonParams(params);
            params.put("brandId", brandId);
            return params;
        };
    }

    /**
     * Any failure in the constructor, including its checked IOException or JSONException, leaves
     * through ThrowableUtils.asUnchecked.
     */
    static ResponseConverter<BrandInfoResponse> brandInfoParser() {
        return response -> {
            try {
                return new BrandInfoResponse(response);
            } catch (Throwable e) {
                throw ThrowableUtils.asUnchecked(e);
            }
        };
    }
}
