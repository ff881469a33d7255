/*
 * Builds paged requests for the category list and for the items in one category, and parses each
 * reply into its own response type. Both providers send the common parameters, locale, a content
 * version, the start index, the page size and the country. They differ in endpoint, in where the
 * content version comes from, and in the extra categoryId. Both converters build the response from
 * the body and pass any failure through ExceptionUtils.propagate.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BeautyFilmListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.FilmAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.ContentVersion;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

final class ContentListRequests {
    /**
     * start and count are captured here and sent as decimal strings; for example, start 20 and
     * count 10 become sindex=20 and count=10.
     */
    static UrlParamsProvider contentListRequest(int start, int count) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                UrlParams params = new UrlParams(YMKNetworkAPI.getCategoryListUrl());
                YMKNetworkAPI.addCommonParams(params);
                params.put("lang", Value.getLocale());
                // ContentVersion.contentVersion is read each time get runs, so a change to that
                // field affects later builds.
                params.put("contentVer", String.valueOf(ContentVersion.contentVersion));
                params.put("sindex", String.valueOf(start));
                params.put("count", String.valueOf(count));
                CountryPrefs.addCountry(params, "country");
                return params;
            }
        };
    }

    /**
     * convert returns Object and forwards to the typed parse.
     */
    static ResponseConverter<CategoryListResponse> contentListResponseParser() {
        return new ResponseConverter() {
            @Override
            public Object convert(String body) {
                return parse(body);
            }

            public CategoryListResponse parse(String body) {
                try {
                    return new CategoryListResponse(body);
                } catch (Throwable e) {
                    // The result of propagate is thrown, so parse never returns normally after a
                    // failure.
                    throw ExceptionUtils.propagate(e);
                }
            }
        };
    }

    /**
     * Same paging as contentListRequest, limited to one category; the long id is sent as a decimal
     * string.
     */
    static UrlParamsProvider categoryListRequest(long categoryId, int start, int count) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                UrlParams urlParams = new UrlParams(YMKNetworkAPI.getCategoryItemsUrl());
                YMKNetworkAPI.addCommonParams(urlParams);
                urlParams.put("lang", Value.getLocale());
                // contentVer for item pages comes from FilmAdapter.defaultScale rather than from
                // ContentVersion, so the two requests can send different values.
                urlParams.put("contentVer", String.valueOf(FilmAdapter.defaultScale));
                urlParams.put("categoryId", String.valueOf(categoryId));
                urlParams.put("sindex", String.valueOf(start));
                urlParams.put("count", String.valueOf(count));
                CountryPrefs.addCountry(urlParams, "country");
                return urlParams;
            }
        };
    }

    /**
     * Parses item pages into BeautyFilmListResponse; failures are handled the same way as in the
     * category-list converter.
     */
    static ResponseConverter<BeautyFilmListResponse> categoryListResponseParser() {
        return new ResponseConverter() {
            @Override
            public Object convert(String body) {
                return parse(body);
            }

            public BeautyFilmListResponse parse(String body) {
                try {
                    return new BeautyFilmListResponse(body);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(e);
                }
            }
        };
    }
}
