/*
 * Builds the three SKU lookup requests and the parsers for their replies: by GUID, by SKU tree,
 * and by GUID through the v2 endpoint. Each builder reads its fields from a
 * SkuDownloader2.SkuQuery, adds template and SKU format versions and the country, then logs the
 * final URL through ConsultationModeUnit. The GUID reply is parsed by NetworkTaskResult, which
 * needs the query's default country ID, and the tree reply by Gson into SkuTreeResponse. The v2
 * request has no parser here and enforces its batch limit when it is created.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import java.util.Collection;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuDownloader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

public final class SkuRequests {
    public static UrlParamsProvider getSkusByGuidRequest(final SkuDownloader2.SkuQuery query) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                return buildGuidUrl(query);
            }
        };
    }

    /**
     * query.mainBody chooses between two base URLs and also adds mainBody=1. alternateDomain is
     * passed to whichever URL getter is chosen.
     */
    private static UrlParams buildGuidUrl(SkuDownloader2.SkuQuery query) {
        final UrlParams p = new UrlParams(
                query.mainBody ? YMKNetworkAPI.getSkuByGuidsMainBodyUrl(query.alternateDomain) :
                        YMKNetworkAPI.getSkuByGuidsUrl(query.alternateDomain));
        // MAKEUP_COLLECTION version parameters replace DEFAULT ones only when the query asks for
        // the makeup collection.
        YMKNetworkAPI.appendVersionParams(p, query.makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
        p.put("lang", query.language);
        p.put("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        p.put("skuFormatVer", String.valueOf(4.0F));
        p.put("guids", CollectionJoiner.join(query.guids));
        // Status is ignored when either the query asks for it or SkuManager2 says the test
        // configuration is in use, so test setups always get ignoreStatus true.
        p.put("ignoreStatus", query.ignoreStatus || SkuManager2.shouldUseTestConfig());

        if (query.mainBody) {
            p.put("mainBody", String.valueOf(1));
        }

        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            p.put("brandId", ConsultationModeUnit.getBrandId());
        }

        // The country is added before the logging call so that the logged URL matches the request
        // that will be sent.
        CountryPrefs.addCountry(p, "country");

        ConsultationModeUnit.logConsultationEvent("GetSkus", "get sku by guid url=" + p.build());
        return p;
    }

    public static ResponseConverter<NetworkTaskResult> guidResponseParser(final SkuDownloader2.SkuQuery query) {
        return new ResponseConverter<NetworkTaskResult>() {
            @Override
            public NetworkTaskResult convert(String data) {
                return parseGuidResponse(query, data);
            }
        };
    }

    /**
     * The query is captured by the converter so that each reply is parsed with that query's
     * default country ID. Any parsing failure is rethrown unchecked.
     */
    private static NetworkTaskResult parseGuidResponse(SkuDownloader2.SkuQuery query, String data) {
        try {
            return new NetworkTaskResult(data, query.defaultCountryId);
        } catch (Throwable t) {
            throw Objects.requireNonNull(ThrowableUtils.asUnchecked(t));
        }
    }

    public static UrlParamsProvider skuTreeRequest(final String type, final SkuDownloader2.SkuQuery query) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                return buildTreeUrl(query, type);
            }
        };
    }

    /**
     * Unlike the GUID request, this uses the common parameters rather than version parameters. It
     * sends secretIds and brandId taken from the query, with the tree type supplied by the caller.
     */
    private static UrlParams buildTreeUrl(SkuDownloader2.SkuQuery query, String type) {
        final UrlParams p = new UrlParams(YMKNetworkAPI.getSkuTreeUrl());
        YMKNetworkAPI.addCommonParams(p);
        p.put("lang", query.language);
        p.put("type", type);
        p.put("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        p.put("secretIds", CollectionJoiner.join(query.secretIds));
        p.put("skuFormatVer", String.valueOf(4.0F));
        p.put("brandId", query.brandId);
        CountryPrefs.addCountry(p, "country");
        ConsultationModeUnit.logConsultationEvent("GetSkus", "get sku tree url=" + p.build());
        return p;
    }

    public static ResponseConverter<SkuTreeResponse> skuTreeResponseParser() {
        return new ResponseConverter.GsonConverter<>(
                GsonBaseResponse.GSON,
                new TypeToken<SkuTreeResponse>() {
                });
    }

    /**
     * The size check runs when the provider is created, not in get(). 30 GUIDs pass, 31 throw
     * IllegalArgumentException immediately, and a null collection fails on size().
     */
    public static UrlParamsProvider guidV2Request(final Collection<String> guids, final SkuDownloader2.SkuQuery query) {
        if (guids.size() > 30) {
            throw new IllegalArgumentException("getSkuByGuidsV2 api only support 30 skus in one query");
        }
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                return buildGuidV2Url(query, guids);
            }
        };
    }

    /**
     * Sends only the given GUIDs, not query.guids. The query contributes just the language.
     */
    private static UrlParams buildGuidV2Url(SkuDownloader2.SkuQuery query, Collection<String> guids) {
        final UrlParams p = new UrlParams(YMKNetworkAPI.getSkuByGuidsV2Url());
        YMKNetworkAPI.addCommonParams(p);
        p.put("lang", query.language);
        p.put("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        p.put("skuFormatVer", String.valueOf(4.0F));
        p.put("guids", CollectionJoiner.join(guids));
        CountryPrefs.addCountry(p, "country");

        ConsultationModeUnit.logConsultationEvent("GetSkus", "get sku by guid v2 url=" + p.build());
        return p;
    }
}
