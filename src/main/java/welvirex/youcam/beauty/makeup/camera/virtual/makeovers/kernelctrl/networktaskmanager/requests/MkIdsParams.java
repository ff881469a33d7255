/*
 * Builds the makeup-item-list query from numeric makeup ids and parses the reply into a
 * MakeupItemListResponse. mkIdsParams returns a provider whose get() adds the ids, the locale, the
 * template content version and the country. mkResponseParser wraps the response constructor and
 * rethrows failures through ThrowableUtils.asUnchecked.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

final class MkIdsParams {

  static UrlParamsProvider mkIdsParams(final Collection<Long> mkIds) {
    return new UrlParamsProvider() {
      @Override
      public UrlParams get() {
        final UrlParams params = new UrlParams(YMKNetworkAPI.getMakeupItemListUrl());
        // mkIds, like the locale and country, is read on each get(), so the request reflects the
        // collection's contents at build time.
        params.add("mkIds", CollectionJoiner.join(mkIds));
        params.add("lang", Value.getLocale());
        // The content version is read when the request is built, so a later change to
        // TemplateUtils.TEMPLATE_VERSION affects only later requests.
        params.add("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        CountryPrefs.addCountry(params, "country");
        return params;
      }
    };
  }

  static ResponseConverter<MakeupItemListResponse> mkResponseParser() {
    return new ResponseConverter<MakeupItemListResponse>() {

      @Override
      public MakeupItemListResponse convert(String rawResponse) {
        try {
          // Because Throwable is caught, an Error from the constructor is also passed to
          // asUnchecked rather than escaping directly.
          return new MakeupItemListResponse(rawResponse);
        } catch (Throwable e) {
          throw ThrowableUtils.asUnchecked(e);
        }
      }
    };
  }
}
