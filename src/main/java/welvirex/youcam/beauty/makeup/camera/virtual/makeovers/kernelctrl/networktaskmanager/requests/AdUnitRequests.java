/*
 * Builds the query for the ad-unit endpoint and turns its response body into an AdUnitResponse.
 * The provider does all its work inside get(), so the URL, common parameters and country are read
 * each time a request is built, not when adUnitRequest is called. The converter rethrows any
 * failure from the response constructor as an unchecked exception.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.Objects;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.AdUnitResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

final class AdUnitRequests {
    static UrlParamsProvider adUnitRequest(final Iterable<String> adUnitIds, final boolean isCountryForced) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                UrlParams params = new UrlParams(YMKNetworkAPI.getAdUnitUrl());
                YMKNetworkAPI.addCommonParams(params);
                // One add call per id under the same adUnitIDs key; an empty iterable adds no
                // adUnitIDs entry at all.
                for (String id : adUnitIds) {
                    params.add("adUnitIDs", id);
                }
                params.put("contentVer", Double.valueOf(4.0));
                // The country is attached only when the caller forces it; otherwise the request
                // carries no country field.
                if (isCountryForced) {
                    CountryPrefs.addCountry(params, "country");
                }

                return params;
            }
        };
    }

    static ResponseConverter<AdUnitResponse> adUnitResponseParser() {
        // Raw ResponseConverter: convert returns Object and forwards to parse, which builds the
        // typed AdUnitResponse.
        return new ResponseConverter() {
            @Override
            public Object convert(String body) {
                return parse(body);
            }

            public AdUnitResponse parse(String body) {
                try {
                    return new AdUnitResponse(body);
                } catch (Throwable e) {
                    // requireNonNull makes sure something is thrown: if asUnchecked returned null,
                    // a NullPointerException would take its place.
                    throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
                }
            }
        };
    }
}
