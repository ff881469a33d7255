/*
 * Builds the product-info query and parses the reply into a ProductInfoResponse. productParams
 * takes no input: its get() adds fixed product, version, versiontype and platform values, then the
 * current locale, then calls CountryPrefs.addCountry with the "country" key. productResponseParser
 * wraps the response constructor and rethrows failures through ThrowableUtils.asUnchecked.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ProductInfoResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

public class ProductInfoParams {

  static UrlParamsProvider productParams() {

    return new UrlParamsProvider() {
      @Override
      public UrlParams get() {
        final UrlParams params = new UrlParams(YMKNetworkAPI.getProductInfoUrl());

        // These four values are string literals, so they are the same on every request; only lang
        // and country can vary between calls.
        params.add("product", "Youcam Beauty ");
        params.add("version", "1.0");
        params.add("versiontype", "for Android");
        params.add("platform", "Android");
        params.add("lang", Value.getLocale());
        CountryPrefs.addCountry(params, "country");
        return params;
      }
    };
  }


  static ResponseConverter<ProductInfoResponse> productResponseParser() {
    return new ResponseConverter<ProductInfoResponse>() {

      @Override
      public ProductInfoResponse convert(String rawResponse) {
        try {
          // An Error thrown by the constructor is caught too, since the catch takes Throwable.
          return new ProductInfoResponse(rawResponse);
        } catch (Throwable e) {
          throw ThrowableUtils.asUnchecked(e);
        }
      }
    };
  }
}
