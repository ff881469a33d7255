/*
 * Builds the brand-settings request for a brandIds string and parses the reply into
 * ConsultationModeResponse. Each time the provider builds its parameters, it also logs the
 * complete URL as a consultation event. No common parameters or country are added.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.Objects;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ConsultationModeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

final class BrandSettingsRequests {
    static UrlParamsProvider brandSettingsRequest(final String brandIds) {

        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                UrlParams params = new UrlParams(YMKNetworkAPI.getBrandSettingsUrl());
                // brandIds is sent as one string, exactly as the caller passed it.
                params.put("brandIds", brandIds);
                params.put("lang", Value.getLocale());
                // params.build() renders the full URL for the log text. It runs after both
                // parameters are set, so the logged URL shows them.
                ConsultationModeUnit.logConsultationEvent("GetBrandSettings", "get brand setting url=" + params.build());
                return params;
            }
        };
    }

    static ResponseConverter<ConsultationModeResponse> brandSettingsResponseParser() {
        // convert returns Object and forwards to the typed parse.
        return new ResponseConverter() {
            @Override
            public Object convert(String body) {
                return parse(body);
            }

            public ConsultationModeResponse parse(String body) {
                try {
                    return new ConsultationModeResponse(body);
                } catch (Throwable e) {
                    // Failures from the response constructor become unchecked; requireNonNull
                    // guarantees that some exception is thrown.
                    throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
                }

            }
        };
    }
}
