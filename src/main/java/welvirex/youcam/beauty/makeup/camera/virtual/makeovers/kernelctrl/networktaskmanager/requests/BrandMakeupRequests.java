/*
 * Builds the request and the parser for a brand's makeup item tree. The provider fills the tree
 * URL with the common parameters, the locale, the template content version, the brand, an optional
 * category, the display type and the stored country. The parser wraps the reply text in a
 * GetTreeResponse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.MakeupItemTreeManager;

/** The makeup item tree of a brand (all categories when categoryId is negative), for one display type. */
final class BrandMakeupRequests {

    /**
     * The locale, template version and country are read inside the lambda, so each call of the
     * provider picks up their values at that moment.
     */
    static UrlParamsProvider brandMakeupRequest(final String brandId, final long categoryId, final MakeupItemTreeManager.DisplayMakeupType displayType) {
        return () -> {
            UrlParams params = new UrlParams(YMKNetworkAPI.getMakeupItemTreeUrl());
            YMKNetworkAPI.addCommonParams(params);
            params.put("lang", Value.getLocale());
            params.put("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
            params.put("brandId", brandId);
            // A negative categoryId, such as -1, leaves out the "categoryId" parameter altogether,
            // while 0 or more is sent as given.
            if (categoryId >= 0) {
                params.put("categoryId", categoryId);
            }
            // The enum constant's name is sent exactly as declared, with no change of case.
            params.put("displayType", displayType.name());
            // The country goes under the key "country"; what CountryPrefs adds when no country is
            // stored is up to that class.
            CountryPrefs.addCountry(params, "country");
            return params;
        };
    }

    /**
     * Constructor failures, checked ones included, are rethrown through
     * ThrowableUtils.asUnchecked.
     */
    static ResponseConverter<GetTreeResponse> brandMakeupParser() {
        return response -> {
            try {
                return new GetTreeResponse(response);
            } catch (Throwable e) {
                throw ThrowableUtils.asUnchecked(e);
            }
        };
    }
}
