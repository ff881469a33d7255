/*
 * Builds the detail request for one item id and parses its JSON into BrandListResponse using the
 * shared GsonHelper instance. Common parameters, locale and country are read when the provider's
 * get runs.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.gson.GsonHelper;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

public final class ItemDetailRequests {
    public static UrlParamsProvider itemDetailRequest(final String itemId) {
        return () -> buildItemDetailParams(itemId);
    }

    private static UrlParams buildItemDetailParams(String itemId) {
        UrlParams params = new UrlParams(YMKNetworkAPI.getItemDetailUrl());
        YMKNetworkAPI.addCommonParams(params);
        params.put("lang", Value.getLocale());
        // The item id is sent as given under the id key.
        params.put("id", itemId);
        CountryPrefs.addCountry(params, "country");
        return params;
    }

    public static ResponseConverter<BrandListResponse> itemDetailResponseParser() {
        // The detail reply is deserialized into BrandListResponse; the anonymous TypeToken keeps
        // that type available at runtime.
        return new ResponseConverter.GsonConverter<>(
                GsonHelper.GSON,
                new TypeToken<BrandListResponse>() {
                });
    }
}
