/*
 * Produces the request and parser for fetching result pages by act codes. The provider builds the
 * URL only when get() is called: it waits for the network configuration, takes the endpoint path
 * from it and adds each act code as a query parameter. The parser wraps the reply in a
 * GetResultPagesResponse, and checked failures in either step are rethrown unchecked.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlParams;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetResultPagesResponse;

class GetResultPagesRequest {
    static UrlParamsProvider create(final Iterable<String> actCodes) {
        // The lambda captures actCodes, so the iterable is read at each get() call rather than
        // now.
        return () -> buildRequest(actCodes);
    }

    /**
     * Any failure while waiting for the server configuration is rethrown unchecked and stops the
     * request, so no URL is built from the act codes alone.
     */
    private static UrlParams buildRequest(final Iterable actCodes) {
        // Stays empty when the configuration or its post section is null, giving a URL with no
        // path.
        String appendPath = "";
        try {
            // Waits for the server configuration before reading the endpoint.
            NetworkManager.getInstance().awaitInitialized();
            if (NetworkManager.initResponse != null
                    && NetworkManager.initResponse.post != null) {
                appendPath = NetworkManager.initResponse.post.listPostByLookAct;
            }
        } catch (NullPointerException | InterruptedException | ExecutionException e) {
            Log.debug("GetResultPages", "", e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag cleared by the catch so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
        }
        final UrlParams param = new UrlParams(appendPath);
        // Each code gets its own add call in iteration order, e.g. codes a and b add actCode a,
        // then actCode b.
        for (String actCode : (Iterable<String>) actCodes) {
            param.add("actCode", actCode);
        }
        return param;
    }

    static ResponseConverter<GetResultPagesResponse> responseParser() {
        return responseText -> parseResponse(responseText);
    }

    private static GetResultPagesResponse parseResponse(final String responseText) {
        try {
            return new GetResultPagesResponse(responseText);
        } catch (final Throwable e) {
            throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
        }
    }
}
