/*
 * Builds a store-settings request from a brand id and a store id, and maps its JSON reply onto
 * BrandStoreSettingResponse with the shared GsonBaseResponse Gson. Only those two ids are sent: no
 * common parameters, locale or country.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandStoreSettingResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;

public final class StoreRequests {
    public static UrlParamsProvider storeRequest(final String brandId, final String storeId) {
        return () -> buildStoreParams(brandId, storeId);
    }

    private static UrlParams buildStoreParams(String brandId, String storeId) {
        UrlParams params = new UrlParams(YMKNetworkAPI.getStoreSettingUrl());
        params.put("brandId", brandId);
        params.put("storeId", storeId);
        return params;
    }

    public static ResponseConverter<BrandStoreSettingResponse> storeResponseParser() {
        // Deserializes through GsonBaseResponse.GSON; the TypeToken subclass gives Gson the target
        // type.
        return new ResponseConverter.GsonConverter<>(
                GsonBaseResponse.GSON,
                new TypeToken<BrandStoreSettingResponse>() {
                });
    }
}
