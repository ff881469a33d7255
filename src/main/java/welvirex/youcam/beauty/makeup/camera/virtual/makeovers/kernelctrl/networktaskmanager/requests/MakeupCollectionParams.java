/*
 * Builds the makeup-collection query and parses its JSON reply into a MakeupCollectionResponse
 * with GsonBaseResponse.GSON. makeupCollectionRequest returns a provider whose get() calls
 * buildMakeupCollectionParams. That method adds version params, lang, an optional brandId, fixed
 * contentver and type values, the guids and the country, in that order.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

public final class MakeupCollectionParams {
  public static UrlParamsProvider makeupCollectionRequest(
      final Collection<String> guids){
    // The guids collection is read only when get() runs, and each call builds a new UrlParams, so
    // the same provider can serve repeated requests.
    return () -> buildMakeupCollectionParams(guids);
  }

  private static UrlParams buildMakeupCollectionParams(Collection collection) {
    final UrlParams params = new UrlParams(YMKNetworkAPI.getMakeupCollectionUrl());

    YMKNetworkAPI.appendVersionParams(params, Value.VersionType.MAKEUP_COLLECTION);
    params.add("lang", Value.getLocale());
    // brandId is sent only while consultation mode is on; otherwise the request carries no brandId
    // key at all.
    if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
      params.add("brandId", ConsultationModeUnit.getBrandId());
    }
    // The content version is a fixed "4.0" here, unlike MkIdsParams, which reads
    // TemplateUtils.TEMPLATE_VERSION.
    params.add("contentver", "4.0");
    params.add("type", "MakeupCollection");
    params.add("guids", CollectionJoiner.join(collection));
    // CountryPrefs.addCountry runs last, with the same "country" key used by the other
    // country-aware requests in this package.
    CountryPrefs.addCountry(params, "country");
    return params;
  }

  public static ResponseConverter<MakeupCollectionResponse> makeupCollectionResponseParser(){
    return new ResponseConverter.GsonConverter<MakeupCollectionResponse>(
        GsonBaseResponse.GSON, new TypeToken<MakeupCollectionResponse>() {});
  }
}
