/*
 * Builds the download-item query from item names and parses the reply into a DownloadItemResponse.
 * namesParams returns a provider whose get() puts the names through CollectionJoiner.join under
 * "names" and adds the locale as lang. namesResponseParser hands the raw body to the response
 * constructor and rethrows any failure through ThrowableUtils.asUnchecked.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.DownloadItemResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;

public final class NamesParams {

  /**
   * namesParams is public while namesResponseParser is package-private, so code outside this
   * package can build the query but cannot get the converter from here.
   */
  public static UrlParamsProvider namesParams(final Collection<String> names){
    return new UrlParamsProvider() {
      @Override
      public UrlParams get() {
        final UrlParams params = new UrlParams(YMKNetworkAPI.getDownloadItemUrl());
        params.add("names", CollectionJoiner.join(names));
        params.add("lang", Value.getLocale());
        return params;
      }
    };
  }

  static ResponseConverter<DownloadItemResponse> namesResponseParser() {
    return new ResponseConverter<DownloadItemResponse>() {

      @Override
      public DownloadItemResponse convert(String rawResponse) {
        try {
          return new DownloadItemResponse(rawResponse);
        } catch (Throwable e) {
          throw ThrowableUtils.asUnchecked(e);
        }
      }
    };
  }
}
