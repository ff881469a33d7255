package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetLastModifiedResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

/**
 * Builds the request that asks when SKU-set content was last modified, and the Gson converter for
 * its SkuSetLastModifiedResponse reply. Parameters are assembled only when the provider's get()
 * runs: common parameters, content version 2.0, the content type and the country. The method takes
 * no arguments, so every request differs only in what the shared helpers return at build time.
 */
public final class SkuSetLastModifiedRequests {
    public static UrlParamsProvider skuSetLastModifiedRequest() {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                return buildSkuSetLastModifiedUrl();
            }
        };
    }

    private static UrlParams buildSkuSetLastModifiedUrl() {
        final UrlParams p = new UrlParams(YMKNetworkAPI.getSkuSetLastModifiedUrl());
        YMKNetworkAPI.addCommonParams(p);
        p.put("contentver", Float.valueOf(2.0F));
        // Even a single type goes through CollectionJoiner, so it is formatted exactly like the
        // joined multi-value fields in the other requests.
        p.put("type", CollectionJoiner.join(Lists.newArrayList("SkuSet")));
        CountryPrefs.addCountry(p, "country");
        return p;
    }

    public static ResponseConverter<SkuSetLastModifiedResponse> skuSetLastModifiedResponseParser() {
        return new ResponseConverter.GsonConverter<>(
                GsonBaseResponse.GSON,
                new TypeToken<SkuSetLastModifiedResponse>() {
                });
    }
}
