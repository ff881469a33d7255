package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import java.util.Collection;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

/**
 * Builds the SKU-set lookup request in one of three modes, and its Gson converter. Mode decides
 * how the identifying parameters are filled. DEFAULT uses the shared common parameters from
 * YMKNetworkAPI, while EXCLUSIVE and PREVIEW send explicit platform, product and version values
 * plus the OS level and locale. After that, every mode adds the same set IDs, content version,
 * type and country, with brand and cross-country filtering added conditionally.
 */
public final class GetSkuSetList {
    /**
     * Each constant carries the platform, product, version and versiontype values sent in platform
     * mode. DEFAULT's empty strings are never sent, because DEFAULT takes the addCommonParams
     * branch instead.
     */
    public enum Mode {
        DEFAULT("", "", "", ""),
        EXCLUSIVE("all", "Exclusive", "1.0", "all"),
        PREVIEW("all", "Preview", "1.0", "all");

        final String platform;
        final String product;
        final String version;
        final String versionType;

        Mode(String _platform, String _product, String _version, String _versionType) {
            platform = _platform;
            product = _product;
            version = _version;
            versionType = _versionType;
        }
    }

    public static UrlParamsProvider getSkuSetListRequest(final Collection<String> setIds,
                                                         final boolean isFilterCrossCountry,
                                                         final Mode mode) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                return buildSkuSetListUrl(mode, setIds, isFilterCrossCountry);
            }
        };
    }

    private static UrlParams buildSkuSetListUrl(Mode mode, Collection<String> setIds, boolean isFilterCrossCountry) {
        final UrlParams p = new UrlParams(YMKNetworkAPI.getSkuSetListUrl());
        // EXCLUSIVE and PREVIEW share one branch and differ only in the product value their Mode
        // carries, Exclusive versus Preview.
        switch (mode) {
            case EXCLUSIVE:
            case PREVIEW:
                applyPlatformParams(p, mode);
                break;
            case DEFAULT:
                YMKNetworkAPI.addCommonParams(p);
                break;
        }

        // brandId is added only while quick-launch consultation mode is on, so normal requests
        // carry no brand restriction.
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            p.put("brandId", ConsultationModeUnit.getBrandId());
        }

        // contentver is passed as a Float object, 2.0, rather than a string, leaving its text form
        // to UrlParams.
        p.put("contentver", Float.valueOf(2.0F));
        p.put("type", "SkuSet");
        p.put("guids", CollectionJoiner.join(setIds));
        CountryPrefs.addCountry(p, "country");

        // filterType is added only when cross-country filtering is requested; otherwise the key is
        // absent instead of false.
        if (isFilterCrossCountry) {
            p.put("filterType", "crossCountry");
        }

        return p;
    }

    /**
     * osversion is the device's API level from Build.VERSION.SDK_INT. forceIPCountry is added only
     * when the test configuration supplies a non-empty value. lang is added last, after the
     * optional country override.
     */
    private static void applyPlatformParams(UrlParams p, Mode mode) {
        p.put("platform", mode.platform);
        p.put("product", mode.product);
        p.put("version", mode.version);
        p.put("versiontype", mode.versionType);
        p.put("osversion", String.valueOf(Build.VERSION.SDK_INT));
        String forceCountry = TestConfigHelper.getInstance().getForceIpCountry();
        if (!TextUtils.isEmpty(forceCountry)) {
            p.put("forceIPCountry", forceCountry);
        }
        p.put("lang", Value.getLocale());
    }

    /**
     * The TypeToken subclass captures SkuSetResponse as the target type for the shared Gson
     * instance.
     */
    public static ResponseConverter<SkuSetResponse> skuSetResponseParser() {
        return new ResponseConverter.GsonConverter<>(
                GsonBaseResponse.GSON,
                new TypeToken<SkuSetResponse>() {
                });
    }
}
