/*
 * Builds the brand-activation request from a brand id, a device id and an advertising id, and
 * parses the reply into BrandActivationResponse. Parameters are assembled only when the provider's
 * get runs. No addCommonParams call is made, so only the fields listed below are sent.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import android.os.Build;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.AdvertisingIdUtils;
import com.pf.common.utility.UrlParams;

import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandActivationResponse;

public final class BrandActivationRequests {
    public static UrlParamsProvider brandActivationRequest(final String brandId, final String deviceId, final String advertisingId) {
        return () -> buildBrandActivationParams(brandId, deviceId, advertisingId);
    }

    private static UrlParams buildBrandActivationParams(String brandId, String deviceId, String advertisingId) {
        UrlParams params = new UrlParams(YMKNetworkAPI.getBrandActivationUrl());
        params.put("brandId", brandId);
        params.put("deviceId", deviceId);
        // The advertising id passes through AdvertisingIdUtils.normalize before sending; the key
        // is the lowercase advertisingid.
        params.put("advertisingid", AdvertisingIdUtils.normalize(advertisingId));
        // Device maker and model come from android.os.Build at the moment the request is built.
        params.put("vendorName", Build.MANUFACTURER);
        params.put("modelName", Build.MODEL);
        // decrypt is sent as boolean true on every activation request.
        params.put("decrypt", true);
        return params;
    }

    public static ResponseConverter<BrandActivationResponse> brandActivationResponseParser() {
        // Lambda converter delegating to the helper below. The helper rethrows construction
        // failures as unchecked, and requireNonNull ensures an exception is thrown even if
        // asUnchecked gives null.
        return (response) -> parseBrandActivationResponse(response);
    }

    private static BrandActivationResponse parseBrandActivationResponse(String body) {
        try {
            return new BrandActivationResponse(body);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
        }
    }
}
