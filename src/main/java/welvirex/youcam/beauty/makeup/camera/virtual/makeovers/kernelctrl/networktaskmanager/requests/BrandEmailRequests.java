/*
 * Builds a request that sends a brand, an email address and a payload to the brand-email endpoint,
 * adding the common parameters, and returns the reply as a plain string.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

final class BrandEmailRequests {
    static UrlParamsProvider brandEmailRequest(String brandTitle, String email, String codeB64) {
        return () -> buildBrandEmailParams(brandTitle, email, codeB64);
    }

    private static UrlParams buildBrandEmailParams(String brandTitle, String email, String codeB64) {
        UrlParams params = new UrlParams(YMKNetworkAPI.getBrandEmailUrl());
        YMKNetworkAPI.addCommonParams(params);
        // The brandTitle argument is sent under the brandId key, and codeB64 under payload.
        params.put("brandId", brandTitle);
        params.put("email", email);
        params.put("payload", codeB64);
        return params;
    }

    static ResponseConverter<String> brandEmailResponseParser() {
        // No parsing: the response body is handed back unchanged as a String.
        return new ResponseConverter.StringConverter();
    }
}
