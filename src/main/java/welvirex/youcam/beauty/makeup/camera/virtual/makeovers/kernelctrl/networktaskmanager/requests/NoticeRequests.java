/*
 * Builds the notice list request and its parser. The provider sends the notice URL with the common
 * parameters, the start date as epoch milliseconds and the paging window. The parser wraps the
 * reply text in a NoticeResponse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import java.util.Date;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.NoticeResponse;

/** One page of the notices posted since a date. */
public final class NoticeRequests {

    /**
     * since must not be null; its time is read only when the provider is called, so a Date changed
     * before then changes the request.
     */
    public static UrlParamsProvider noticeParams(final Date since, final int offset, final int rowCount) {
        return () -> {
            UrlParams params = new UrlParams(YMKNetworkAPI.getNoticeUrl());
            YMKNetworkAPI.addCommonParams(params);
            // Sent as milliseconds since the epoch, for example a Date at 1970-01-01T00:00:01Z
            // becomes 1000.
            params.put("since", since.getTime());
            params.put("offset", offset);
            params.put("rowCount", rowCount);
            return params;
        };
    }

    static ResponseConverter<NoticeResponse> noticeParser() {
        return response -> {
            try {
                return new NoticeResponse(response);
            } catch (Throwable e) {
                throw ThrowableUtils.asUnchecked(e);
            }
        };
    }
}
