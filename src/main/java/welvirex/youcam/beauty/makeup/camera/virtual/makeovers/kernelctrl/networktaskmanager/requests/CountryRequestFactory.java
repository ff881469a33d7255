/*
 * Builds the two halves of a vendor-list request: a provider that assembles the URL and its query
 * parameters, and a converter that turns the reply into a VendorListResponse through the shared
 * GsonBaseResponse.GSON instance. The two are handed out separately, so the caller must pair them
 * for the same call.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.VendorListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

public final class CountryRequestFactory {
    static UrlParamsProvider countryRequest() {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                // A fresh UrlParams is made on every get() call, so nothing carries over between
                // requests.
                final UrlParams param = new UrlParams(YMKNetworkAPI.getVendorListUrl());
                YMKNetworkAPI.addCommonParams(param);
                CountryPrefs.addCountry(param, "country");
                return param;
            }
        };
    }

    static ResponseConverter<VendorListResponse> vendorParser() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<VendorListResponse>(){});
    }
}
