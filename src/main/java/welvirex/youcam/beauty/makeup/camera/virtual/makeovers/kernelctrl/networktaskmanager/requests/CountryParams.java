package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PerfectColorProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

public final class CountryParams {

  /**
   * A single Gson with default settings, public and shared by every converter this class creates.
   */
  public static final Gson gson = new GsonBuilder().create();

  static UrlParamsProvider countryParams() {

    return new UrlParamsProvider() {
      @Override
      public UrlParams get() {
        final UrlParams params = new UrlParams(YMKNetworkAPI.getColorProductsUrl());

        // Common params go in before the country parameter.
        YMKNetworkAPI.addCommonParams(params);
        CountryPrefs.addCountry(params, "country");

        return params;
      }
    };
  }

  static ResponseConverter<PerfectColorProductsResponse> responseParser() {
    return new ResponseConverter.GsonConverter<>(
        gson, new TypeToken<PerfectColorProductsResponse>() {});
  }
}
