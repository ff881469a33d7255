/*
 * Pairs a request builder for the category endpoint with a converter that parses its reply into a
 * CategoryListResponse. categoryParams captures the id collection, and each get() passes it
 * through CollectionJoiner.join into one categoryIds value and adds the current locale as lang.
 * The converter hands the raw body to the CategoryListResponse constructor.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;

final class CategoryParams {

  static UrlParamsProvider categoryParams(final Collection<Long> categoryIds) {
    return new UrlParamsProvider() {
      @Override
      public UrlParams get() {
        final UrlParams params = new UrlParams(YMKNetworkAPI.getCategoryUrl());
        // The locale is read on each get(), so a request built after a language change carries the
        // new lang.
        final String lang = Value.getLocale();
        params.add("categoryIds", CollectionJoiner.join(categoryIds));
        params.add("lang", lang);
        return params;
      }
    };
  }

  static ResponseConverter<CategoryListResponse> categoryResponseParser() {
    return new ResponseConverter<CategoryListResponse>() {

      @Override
      public CategoryListResponse convert(String rawResponse) {
        // Because the catch takes Throwable, Errors as well as exceptions from the constructor go
        // through asUnchecked.
        try {
          return new CategoryListResponse(rawResponse);
        } catch (Throwable e) {
          // parse failures are rethrown unchecked
          throw ThrowableUtils.asUnchecked(e);
        }
      }
    };
  }
}
