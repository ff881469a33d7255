package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import java.util.Collection;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RankingsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;

final class RankingRequests {

    static UrlParamsProvider rankingsRequest(final Collection<String> ids) {
        return () -> {
            UrlParams params = new UrlParams(YMKNetworkAPI.getRankingsUrl());
            YMKNetworkAPI.addCommonParams(params);
            params.put("ids", CollectionJoiner.join(ids));
            return params;
        };
    }

    static ResponseConverter<RankingsResponse> rankingsParser() {
        return response -> {
            try {
                return new RankingsResponse(response);
            } catch (Throwable e) {
                throw ThrowableUtils.asUnchecked(e);
            }
        };
    }
}
