/*
 * Builds two product queries, each paired with a converter that constructs its response object
 * from the raw body. One is a paged list filtered by order and category, with an optional customer
 * id and collage layout. The other looks up specific items by guid. Both providers add the common
 * parameters first, then read YMKNetworkAPI and CountryPrefs when get() is called. Both converters
 * rethrow any construction failure unchecked, so a body that cannot be parsed surfaces as a
 * runtime exception on the network task rather than as a null result.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.List;
import java.util.Objects;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CollageLayoutType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.ContentQuery;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.OrderType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PagedListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TemplateListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuStyle;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

/**
 * Static functions that build product list requests and their converters.
 *
 */
final class ProductRequests {

    /**
     * startIndex and count page the results. For example, startIndex 20 with count 10 asks the
     * server for ten items starting at index 20.
     */
    static UrlParamsProvider productListRequest(final ContentQuery proListRequest, int startIndex, int count, final long customerId, final boolean beforeAfterFlag, final String eventId, final String brandId, final String contentVer) {
        return new UrlParamsProvider() {

            @Override
            public UrlParams get() {
                // proListRequest must be non-null and must return non-null order and category
                // types, because their name() values are sent.
                final OrderType orderType = proListRequest.getOrderType();
                final CategoryType categoryType = proListRequest.getCategoryType();
                final UrlParams urlParams = new UrlParams(YMKNetworkAPI.getProductListUrl());
                YMKNetworkAPI.addCommonParams(urlParams);

                urlParams.put("sindex", String.valueOf(startIndex));
                urlParams.put("count", String.valueOf(count));
                urlParams.put("ordertype", orderType.name());
                urlParams.put("categorytype", categoryType.name());
                urlParams.put("beforeAfterFlag", String.valueOf(beforeAfterFlag));
                urlParams.put("eventId", String.valueOf(eventId));
                urlParams.put("brandId", brandId);
                CountryPrefs.addCountry(urlParams, "country");

                // customerId is sent only when it differs from both the default style order and
                // -2. Either of those values leaves the key out.
                if (customerId != SkuStyle.DEFAULT.getOrder() && customerId != -2) {
                    urlParams.put("customerId", String.valueOf(customerId));
                }

                // The collage layout is considered only for COLLAGES, and NONE is passed as null
                // rather than as its name.
                if (categoryType == CategoryType.COLLAGES){
                    CollageLayoutType collageLayoutType = proListRequest.getCollageLayoutType();
                    urlParams.put("collagelayout", collageLayoutType != CollageLayoutType.NONE ? collageLayoutType.name() : null);
                }
                urlParams.put("contentVer", contentVer);
                return urlParams;
            }
        };
    }

    static ResponseConverter< PagedListResponse > productListConverter() {
        return new ResponseConverter< PagedListResponse >() {
            @Override
            public PagedListResponse convert(final String response) {
                return parseResponse(response);
            }

            public PagedListResponse parseResponse(final String response) {
                try {
                    // PagedListResponse parses the body in its constructor. Any Throwable, checked
                    // or not, is turned into an unchecked one, and requireNonNull keeps the thrown
                    // value non-null.
                    return new PagedListResponse(response);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
                }
            }
        };
    }

    public static UrlParamsProvider guidsRequest(List< String > guids, String brandId, String contentVersion) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                final UrlParams urlParams = new UrlParams(YMKNetworkAPI.getProductsByGuidsUrl());
                YMKNetworkAPI.addCommonParams(urlParams);
                urlParams.put("contentVer", contentVersion);
                // CollectionJoiner flattens the guid list into one parameter, while brandId and
                // contentVersion pass through unchanged.
                urlParams.put("guids", CollectionJoiner.join(guids));
                urlParams.put("brandId", brandId);
                CountryPrefs.addCountry(urlParams, "country");
                return urlParams;
            }
        };
    }

    public static ResponseConverter< TemplateListResponse > guidsConverter() {
        return new ResponseConverter< TemplateListResponse >() {
            @Override
            public TemplateListResponse convert(final String response) {
                return parseResponse(response);
            }

            public TemplateListResponse parseResponse(final String response) {
                try {
                    // Same failure handling as the product list converter, but it yields a
                    // TemplateListResponse.
                    return new TemplateListResponse(response);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
                }
            }
        };
    }
}
