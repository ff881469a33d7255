/*
 * Builds the query for the ad-unit endpoint and supplies the converter that reads its reply as a
 * RacingModeResponse. adUnitParams returns a provider whose get() builds fresh params from the
 * given ids, and adUnitResponseParser decodes the body with the shared GsonBaseResponse.GSON
 * instance.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RacingModeResponse;

public final class AdUnitParams {

  public static UrlParamsProvider adUnitParams(final Iterable<String> adUnitIds) {
    // The iterable is read only when get() runs, so ids added before then show up in the request.
    return () -> buildAdUnitParams(adUnitIds);
  }

  private static UrlParams buildAdUnitParams(Iterable iterable) {
    final UrlParams params = new UrlParams(YMKNetworkAPI.getAdUnitUrl());
    YMKNetworkAPI.addCommonParams(params);
    // each id is sent as its own "adUnitIDs" entry
    for (String id : (Iterable<String>) iterable) {
      params.add("adUnitIDs", id);
    }
    return params;
  }

  public static ResponseConverter<RacingModeResponse> adUnitResponseParser() {
    return new ResponseConverter.GsonConverter<RacingModeResponse>(
        GsonBaseResponse.GSON, new TypeToken<RacingModeResponse>() {});
  }
}
