/*
 * Builds the barcode lookup request and its Gson response converter. The provider defers parameter
 * assembly to get(), so the locale is read when the request is actually built, not when it was
 * created. The barcodes travel as one joined field, and most other fields are fixed values
 * identifying a barcode query for all platforms. barcodeResponseParser turns the reply into a
 * BarcodeListResponse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import java.util.Collection;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;

public final class BarcodeRequests {
    public static UrlParamsProvider barcodeRequest(final Collection<String> barcodes, final String customerId) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                return buildBarcodeUrl(barcodes, customerId);
            }
        };
    }

    /**
     * Unlike the optional fields in other request builders here, customerid is put without an
     * emptiness check, so whatever value the caller passes is handed to UrlParams as-is.
     */
    private static UrlParams buildBarcodeUrl(Collection<String> barcodes, String customerId) {
        final UrlParams p = new UrlParams(YMKNetworkAPI.getSkuByBarcodesUrl());
        p.put("barcodes", CollectionJoiner.join(barcodes));
        p.put("lang", Value.getLocale());
        p.put("platform", "all");
        p.put("product", "Barcode");
        p.put("version", "1.0");
        p.put("versiontype", "all");
        p.put("customerid", customerId);
        return p;
    }

    /**
     * The anonymous TypeToken subclass records BarcodeListResponse as the full target type for the
     * shared GsonBaseResponse.GSON instance to deserialize into.
     */
    public static ResponseConverter<BarcodeListResponse> barcodeResponseParser() {
        return new ResponseConverter.GsonConverter<>(
                GsonBaseResponse.GSON,
                new TypeToken<BarcodeListResponse>() {
                });
    }
}
