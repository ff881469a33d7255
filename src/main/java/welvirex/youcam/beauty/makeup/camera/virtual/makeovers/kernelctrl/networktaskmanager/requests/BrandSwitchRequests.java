/*
 * Builds the request to switch from the current brand to another and maps its JSON reply onto
 * BrandSwitchResponse with the shared GsonHelper instance. The parameters, including the common
 * ones, locale and country, are gathered when the provider's get runs.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.gson.GsonHelper;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandSwitchResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

public final class BrandSwitchRequests {
    public static UrlParamsProvider switchBrandRequest(final String currentBrandId, final String switchBrandId) {
        return () -> buildSwitchBrandParams(currentBrandId, switchBrandId);
    }

    private static UrlParams buildSwitchBrandParams(String currentBrandId, String switchBrandId) {
        UrlParams params = new UrlParams(YMKNetworkAPI.getSwitchBrandUrl());
        YMKNetworkAPI.addCommonParams(params);
        params.put("lang", Value.getLocale());
        // The current brand goes under brandId and the target under switchBrandId; swapping the
        // arguments would request the opposite switch.
        params.put("brandId", currentBrandId);
        params.put("switchBrandId", switchBrandId);
        CountryPrefs.addCountry(params, "country");
        return params;
    }

    public static ResponseConverter<BrandSwitchResponse> switchBrandResponseParser() {
        // Gson fills BrandSwitchResponse straight from the JSON body; the anonymous TypeToken
        // subclass carries the target type at runtime.
        return new ResponseConverter.GsonConverter<>(
                GsonHelper.GSON,
                new TypeToken<BrandSwitchResponse>() {
                });
    }
}
