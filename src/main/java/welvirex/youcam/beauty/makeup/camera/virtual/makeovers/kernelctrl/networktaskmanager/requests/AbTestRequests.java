/*
 * Builds the A/B test request and its reply parser for the network layer. The request provider
 * fills the URL and params only when called, and the parser turns a raw reply into an
 * AbTestResponse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import java.util.Collection;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.AbTestResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;

final class AbTestRequests {

    static UrlParamsProvider abTestRequest(final Collection<String> testNames, final String tag) {
        // The URL is built inside the lambda, so it uses the server domain stored when the request
        // runs, not when the provider was made.
        return () -> {
            UrlParams params = new UrlParams(YMKNetworkAPI.getAbTestUrl());
            YMKNetworkAPI.addCommonParams(params);
            // The names are sent as one joined value, and the tag as given.
            params.put("testNames", CollectionJoiner.join(testNames));
            params.put("tag", tag);
            return params;
        };
    }

    static ResponseConverter<AbTestResponse> abTestParser() {
        return response -> {
            try {
                return new AbTestResponse(response);
            } catch (Throwable e) {
                // Any failure of the AbTestResponse constructor, checked or not, is rethrown
                // through ThrowableUtils.asUnchecked instead of returning a value.
                throw ThrowableUtils.asUnchecked(e);
            }
        };
    }
}
