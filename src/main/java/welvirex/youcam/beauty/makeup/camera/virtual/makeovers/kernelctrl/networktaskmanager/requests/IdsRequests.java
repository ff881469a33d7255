/*
 * Holds two request and converter pairs: idsLangParams with idsResponseParser for the ids URL,
 * yielding a PromotionPagesResponse, and idsParams with replacedLinkResponseParser for the
 * replaced-EC-link URL, yielding a GetReplacedECLinkResponse. Both builders pass the id collection
 * through CollectionJoiner.join into the "ids" key inside get(), and only the first adds the
 * locale as lang. Each converter hands the raw string to the response constructor and routes any
 * throwable through ThrowableUtils.asUnchecked.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PromotionPagesResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;

public final class IdsRequests {

  static UrlParamsProvider idsLangParams(final Collection<String> ids) {
    return new UrlParamsProvider() {
      @Override
      public UrlParams get() {
        final UrlParams params = new UrlParams(YMKNetworkAPI.getIdsUrl());
        params.add("ids", CollectionJoiner.join(ids));
        // The locale is read per request, so the lang value follows the setting in force when
        // get() runs.
        params.add("lang", Value.getLocale());
        return params;
      }
    };
  }

  /**
   * Any throwable while building PromotionPagesResponse is rethrown unchecked.
   */
  static ResponseConverter<PromotionPagesResponse> idsResponseParser() {
    return new ResponseConverter<PromotionPagesResponse>() {

      @Override
      public PromotionPagesResponse convert(String rawResponse) {
        try {
          return new PromotionPagesResponse(rawResponse);
        } catch (Throwable e) {
          throw ThrowableUtils.asUnchecked(e);
        }
      }
    };
  }

  static UrlParamsProvider idsParams(final Collection<String> ids) {
    return new UrlParamsProvider() {
      @Override
      public UrlParams get() {
        // This request sends no lang parameter, only the ids.
        final UrlParams params = new UrlParams(YMKNetworkAPI.getReplacedECLinkUrl());
        params.add("ids", CollectionJoiner.join(ids));
        return params;
      }
    };
  }

  static ResponseConverter<GetReplacedECLinkResponse> replacedLinkResponseParser() {
    return new ResponseConverter<GetReplacedECLinkResponse>() {

      @Override
      public GetReplacedECLinkResponse convert(String rawResponse) {
        // If the constructor fails, Error included, the caller gets an unchecked throwable and no
        // response object.
        try {
          return new GetReplacedECLinkResponse(rawResponse);
        } catch (Throwable e) {
          throw ThrowableUtils.asUnchecked(e);
        }
      }
    };
  }
}
