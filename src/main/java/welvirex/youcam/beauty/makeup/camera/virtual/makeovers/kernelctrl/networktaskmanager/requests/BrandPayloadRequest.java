/*
 * Builds the request parameters that send a brand id and a payload to the brand payload endpoint.
 * It also supplies the converter that parses the reply into BrandPayloadResponse with the shared
 * Gson instance. The lambda defers building, so the endpoint URL is read when the network layer
 * calls the provider, not when the provider is created.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandPayloadResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;

public final class BrandPayloadRequest {

    public static UrlParamsProvider brandPayloadRequest(String brandId, String payload) {
        return () -> buildBrandPayload(brandId, payload);
    }

    private static UrlParams buildBrandPayload(String brandId, String payload) {
        final UrlParams urlParams = new UrlParams(YMKNetworkAPI.getBrandPayloadUrl());
        urlParams.put("brandId", brandId);
        urlParams.put("payload", payload);
        return urlParams;
    }

    public static ResponseConverter< BrandPayloadResponse > brandPayloadConverter() {
        // The anonymous TypeToken subclass keeps the generic type, so Gson can deserialize the
        // body into BrandPayloadResponse.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<BrandPayloadResponse>() {});
    }
}
