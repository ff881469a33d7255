package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

/**
 * Describes a paged request for makeup looks in one category, and the parser that turns the reply
 * into a MakeupItemListResponse. The provider assembles the URL lazily in get(): common parameters
 * first, then the template version, the category, the paging window, the sort order and the
 * country. The query is always fixed to the Look type.
 */
public class GetMakeupItemList {
    /**
     * The name field, not Enum.name(), is what is sent as the order parameter. The two happen to
     * match for both constants.
     */
    public enum Order {
        TOP("TOP"),
        NEW("NEW");

        final String name;

        Order(String _name) {
            name = _name;
        }
    }

    /**
     * startIndex and countToQuery are sent unchecked. For example, startIndex 20 and countToQuery
     * 10 go out as sindex=20 and count=10, and any range handling is left to the server.
     */
    static UrlParamsProvider getMakeupItemListRequest(final long categoryId,
                                                      final int startIndex,
                                                      final int countToQuery,
                                                      final Order orderType) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                final UrlParams p = new UrlParams(YMKNetworkAPI.getMakeupItemListUrl());
                // Common parameters are added before the request-specific ones, so the later put
                // calls set categoryId, sindex, count and the other keys on top of them.
                YMKNetworkAPI.addCommonParams(p);
                p.put("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                p.put("categoryId", String.valueOf(categoryId));
                p.put("sindex", String.valueOf(startIndex));
                p.put("count", String.valueOf(countToQuery));
                p.put("order", orderType.name);
                CountryPrefs.addCountry(p, "country");
                p.put("type", "Look");
                return p;
            }
        };
    }

    static ResponseConverter<MakeupItemListResponse> makeupItemListParser() {
        return new ResponseConverter<MakeupItemListResponse>() {
            @Override
            public MakeupItemListResponse convert(String data) {
                return parseResponse(data);
            }

            // Every failure while parsing the body is converted to an unchecked throw, so callers
            // see an exception rather than a null result.
            public MakeupItemListResponse parseResponse(String data) {
                try {
                    return new MakeupItemListResponse(data);
                } catch (Throwable t) {
                    throw Objects.requireNonNull(ThrowableUtils.asUnchecked(t));
                }
            }
        };
    }
}
