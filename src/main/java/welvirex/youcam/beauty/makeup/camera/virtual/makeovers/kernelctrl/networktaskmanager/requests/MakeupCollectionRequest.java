/*
 * Produces the parameters for fetching the makeup collection list and a Gson converter into
 * TopNMakeupCollectionResponse. The method reference defers the build, so the version parameters,
 * locale and country preference are read each time the network layer asks for parameters.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TopNMakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

public final class MakeupCollectionRequest {

    public static UrlParamsProvider makeupCollectionRequest() {
        return MakeupCollectionRequest::buildRequest;
    }

    private static UrlParams buildRequest() {
        final UrlParams urlParams = new UrlParams(YMKNetworkAPI.getMakeupCollectionUrl());
        // Adds the version parameters for the MAKEUP_COLLECTION version type, ahead of the locale
        // and the content version.
        YMKNetworkAPI.appendVersionParams(urlParams, Value.VersionType.MAKEUP_COLLECTION);
        urlParams.put("lang", Value.getLocale());
        // The content version is fixed at "4.0" here. The product requests in this package take it
        // as an argument instead.
        urlParams.put("contentver", "4.0");
        // CountryPrefs decides what, if anything, goes under the "country" key.
        CountryPrefs.addCountry(urlParams, "country");
        return urlParams;
    }

    public static ResponseConverter< TopNMakeupCollectionResponse > responseConverter() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<TopNMakeupCollectionResponse>() {});
    }
}
