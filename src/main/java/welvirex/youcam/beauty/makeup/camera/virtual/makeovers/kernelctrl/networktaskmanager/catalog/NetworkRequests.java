/*
 * Factories for four request/parser pairs: skin-care list, brand catalog, brand info by id and
 * product info by id. Each request factory returns a lambda that builds the URL parameters only
 * when the provider is invoked. Each parser factory returns a Gson converter that uses the shared
 * GsonBaseResponse.GSON instance to turn the response body into the matching model class.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParams;

import java.util.Collection;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

public final class NetworkRequests {
    public static UrlParamsProvider skinCareListRequest() {
        // The body runs on each invocation of the provider, not when this factory is called. So
        // the URL, the common params and the country are read at request time.
        return () -> {
            final UrlParams urlParams = new UrlParams(YMKNetworkAPI.getSkinCareListUrl());

            // Common params go in first, then the country under the key "country".
            YMKNetworkAPI.addCommonParams(urlParams);
            CountryPrefs.addCountry(urlParams, "country");

            return urlParams;
        };
    }

    public static ResponseConverter<SkinCareListResponse> skinCareListParser() {
        // The anonymous TypeToken subclass records the full target type, so Gson knows which class
        // to build.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON,
                new TypeToken<SkinCareListResponse>() {
                }
        );
    }

    /*** Request brands. ****/
    public static UrlParamsProvider brandCatalogRequest() {
        // Built the same way as the skin-care list request, with common params plus the country,
        // but against the brand catalog URL.
        return () -> {
            final UrlParams urlParams = new UrlParams(YMKNetworkAPI.getBrandCatalogUrl());

            YMKNetworkAPI.addCommonParams(urlParams);
            CountryPrefs.addCountry(urlParams, "country");

            return urlParams;
        };
    }

    public static ResponseConverter<BrandCatalogResponse> brandCatalogParser() {
        return new ResponseConverter.GsonConverter<>(
                GsonBaseResponse.GSON,
                new TypeToken<BrandCatalogResponse>() {}
        );
    }

    /**** Brand list *****/
    public static UrlParamsProvider brandListRequest(final Collection<String> brandIds) {
        // The brandIds collection is captured by reference and joined only when the provider runs.
        // Any change made to it before then ends up in the request. This request adds no country
        // parameter.
        return () -> {
            final UrlParams urlParams = new UrlParams(YMKNetworkAPI.getBrandInfoUrl());

            YMKNetworkAPI.addCommonParams(urlParams);
            // Sends all requested ids in one "brandIds" parameter, in the single string that
            // CollectionJoiner produces.
            urlParams.put("brandIds", CollectionJoiner.join(brandIds));

            return urlParams;
        };
    }

    public static ResponseConverter<BrandsResponse> brandListParser() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON,
                new TypeToken<BrandsResponse>() {
                }
        );
    }

    public static UrlParamsProvider productIdsRequest(final Collection<String> productIds) {
        // Mirrors brandListRequest: it sends the product ids joined into one "productIds"
        // parameter, adds no country and reads the collection when the provider runs.
        return () -> {
            final UrlParams urlParams = new UrlParams(YMKNetworkAPI.getProductInfoUrl());

            YMKNetworkAPI.addCommonParams(urlParams);
            urlParams.put("productIds", CollectionJoiner.join(productIds));

            return urlParams;
        };
    }

    /**
     * Parses the product-info response that answers productIdsRequest.
     */
    public static ResponseConverter<ProductsResponse> productIdsParser() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON,
                new TypeToken<ProductsResponse>() {
                }
        );
    }

}
