/*
 * Sends a Base64 payload and an environment name to the payload endpoint and parses the reply into
 * ApiResponse. No common parameters are added, and the two values are put only when the provider's
 * get runs.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.Objects;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ApiResponse;

public final class PayloadRequests {
    public static UrlParamsProvider payloadRequest(final String payloadBase64, final String environment) {
        return () -> buildPayloadParams(payloadBase64, environment);
    }

    private static UrlParams buildPayloadParams(String payloadBase64, String environment) {
        UrlParams params = new UrlParams(YMKNetworkAPI.getPayloadUrl());
        params.put("payload", payloadBase64);
        // environment goes under the short key env.
        params.put("env", environment);
        return params;
    }

    public static ResponseConverter<ApiResponse> payloadResponseParser() {
        // Converter lambda. The helper below rethrows construction failures as unchecked, and
        // requireNonNull makes sure an exception is thrown.
        return (response) -> parsePayloadResponse(response);
    }

    private static ApiResponse parsePayloadResponse(String body) {
        try {
            return new ApiResponse(body);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
        }
    }
}
