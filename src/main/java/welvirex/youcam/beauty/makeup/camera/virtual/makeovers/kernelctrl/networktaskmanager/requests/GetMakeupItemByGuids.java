package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import java.util.Collection;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

/**
 * Describes the request that fetches makeup items by GUID, and the converter that parses its reply
 * into a MakeupItemListResponse. The provider rebuilds all parameters on each get(), reading
 * locale, template version and country preferences at that time. Relation picks which linked data
 * the server is asked to include. Two boolean switches choose the base URL and the
 * version-parameter set.
 */
public final class GetMakeupItemByGuids {
    /**
     * Each constant's key is sent verbatim as the relations parameter. NONE still sends the key,
     * just with an empty value.
     */
    public enum Relation {
        SHOP_THE_LOOK("shopTheLook"),
        NONE("");

        public final String key;

        Relation(String _key) {
            key = _key;
        }
    }

    static UrlParamsProvider getMakeupItemByGuidsRequest(final Collection<String> itemGuids,
                                                         final boolean isFashion,
                                                         final Relation relation,
                                                         final boolean withAltEndpoint,
                                                         final boolean makeupCollection) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                // withAltEndpoint only selects which base URL YMKNetworkAPI returns.
                // makeupCollection switches the version parameters from DEFAULT to
                // MAKEUP_COLLECTION.
                final UrlParams p = new UrlParams(YMKNetworkAPI.getMakeupItemByGuidsUrl(withAltEndpoint));
                YMKNetworkAPI.appendVersionParams(p, makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
                p.put("guids", CollectionJoiner.join(itemGuids));
                p.put("lang", Value.getLocale());
                p.put("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                // The flag goes out as text, so isFashion true yields mainBody=true and false
                // yields mainBody=false, never a missing key.
                p.put("mainBody", String.valueOf(isFashion));
                p.put("relations", relation.key);
                CountryPrefs.addCountry(p, "country");
                return p;
            }
        };
    }

    static ResponseConverter<MakeupItemListResponse> makeupItemListParser() {
        return new ResponseConverter<MakeupItemListResponse>() {
            @Override
            public MakeupItemListResponse convert(String data) {
                return parseResponse(data);
            }

            // Reachable only through convert, since the anonymous type is not visible outside. Any
            // Throwable from parsing is rethrown unchecked, with requireNonNull ensuring something
            // is thrown.
            public MakeupItemListResponse parseResponse(String data) {
                try {
                    return new MakeupItemListResponse(data);
                } catch (Throwable t) {
                    throw Objects.requireNonNull(ThrowableUtils.asUnchecked(t));
                }
            }
        };
    }

}
