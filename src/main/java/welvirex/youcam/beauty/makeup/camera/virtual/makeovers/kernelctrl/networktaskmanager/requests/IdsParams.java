/*
 * Builds the template request from a collection of ids and parses the reply with
 * TemplateApi.parseResponse. idsRequest defers building to get(), which puts CollectionJoiner.join
 * of the ids under "ids" on the template URL.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateApi;

public final class IdsParams {
  static UrlParamsProvider idsRequest(final Collection<String> ids) {
    return () -> buildIdsParams(ids);
  }

  private static UrlParams buildIdsParams(Collection collection) {
    UrlParams params = new UrlParams(YMKNetworkAPI.getTemplateUrl());
    params.add("ids", CollectionJoiner.join(collection));
    return params;
  }

  static ResponseConverter<TemplateApi.TemplateResponse> templateResponseParser() {
    // The method reference serves as the converter's convert method, so parseResponse receives the
    // raw response string.
    return TemplateApi::parseResponse;
  }
}
