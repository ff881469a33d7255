/*
 * Fetches the list of subscription ids. A provider adds only the common parameters to the
 * subscription-ids URL, and a converter parses the body with Model and accepts it only when its
 * status is OK. getSubscriptionIds is the only public entry point and returns a RequestTask
 * builder, which callers still have to build and run.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.perfectcorp.model.Model;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public class SubscriptionIdsRequest {

    private static UrlParamsProvider buildRequest() {
        return new UrlParamsProvider() {

            @Override
            public UrlParams get() {
                final UrlParams urlParams = new UrlParams(YMKNetworkAPI.getSubscriptionIdsUrl());
                YMKNetworkAPI.addCommonParams(urlParams);
                return urlParams;
            }
        };
    }

    private static ResponseConverter< GetSubscriptionIdsResponse > responseConverter() {
        return new ResponseConverter< GetSubscriptionIdsResponse >() {

            @Override
            public GetSubscriptionIdsResponse convert(final String response) {
                return parseResponse(response);
            }

            public GetSubscriptionIdsResponse parseResponse(final String response) {
                try {
                    final GetSubscriptionIdsResponse getSubscriptionIdsResponse = Model.parse(GetSubscriptionIdsResponse.class, response);
                    // The comparison ignores case, so "ok" passes, while a null status is
                    // rejected. Any other status throws, is caught below and rethrown unchecked,
                    // so the caller sees a failure instead of a response.
                    if (!"OK".equalsIgnoreCase(getSubscriptionIdsResponse.status)) {
                        throw new Throwable("The status is not OK.");
                    }
                    return getSubscriptionIdsResponse;
                } catch (final Throwable e) {
                    throw ExceptionUtils.propagate(e);
                }

            }
        };
    }

    public static RequestTask.Builder< GetSubscriptionIdsResponse > getSubscriptionIds() {
        // Each call creates a fresh provider and converter and hands them to NetworkCacheRequests.
        return NetworkCacheRequests.request(buildRequest(), responseConverter());
    }

}
