/*
 * Builds banner requests and parses their JSON into BannerResponse with a shared Gson instance.
 * bannerRequest passes a provider with empty item and brand ids to NetworkCacheRequests together
 * with the Gson converter. The provider builds parameters lazily. For the generic launcher banner,
 * each build also advances a process-wide sequence counter and records the request time, so
 * building that type changes shared static state. The counter goes back to zero once at least a
 * day has passed since the previous launcher-banner build.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlParams;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BannerResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public final class BannerRequests {
    /**
     * One day in milliseconds (86,400,000), the gap after which the launcher sequence restarts.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Wall-clock time of the last launcher-banner build; 0 means none has happened yet, and the
     * reset check then skips the reset.
     */
    private static long lastGenericBannerTime;
    /**
     * Public so other code can deserialize with the same Gson instance.
     */
    public static final Gson gson = new GsonBuilder().create();

    static ResponseConverter<BannerResponse> bannerResponseParser() {
        return new ResponseConverter.GsonConverter<>(
                gson,
                new TypeToken<BannerResponse>() {
                });
    }

    /**
     * Sequence number sent with each launcher-banner request; getAndIncrement hands out 0, 1, 2
     * and so on until a reset.
     */
    public static AtomicInteger sequenceCounter = new AtomicInteger(0);

    public static RequestTask.Builder<BannerResponse> bannerRequest(final BannerUtils.BannerAdUnitType type) {
        // Empty strings mean no adUnitItemID or brandId parameter, because buildBannerParams skips
        // empty values.
        UrlParamsProvider request = bannerRequestWithIds(type, "", "");
        return NetworkCacheRequests.request(request, bannerResponseParser());
    }

    static UrlParamsProvider bannerRequestWithIds(final BannerUtils.BannerAdUnitType type, final String adUnitItemId, final String brandId) {
        return () -> buildBannerParams(type, adUnitItemId, brandId);
    }

    private static UrlParams buildBannerParams(BannerUtils.BannerAdUnitType type, String adUnitItemId, String brandId) {
        UrlParams params = new UrlParams(YMKNetworkAPI.getBannerUrl());
        YMKNetworkAPI.addCommonParams(params);
        // One adUnitIDs entry per id that the banner type lists.
        for (String adUnit : type.getAdUnitIds()) {
            params.add("adUnitIDs", adUnit);
        }
        if (!TextUtils.isEmpty(adUnitItemId))
            params.put("adUnitItemID", adUnitItemId);

        if (!TextUtils.isEmpty(brandId))
            params.put("brandId", brandId);

        // contentVer is sent here as the string "7.0".
        params.put("contentVer", "7.0");
        params.put("appVersion", Value.getAppVersion());
        if (type == BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER) {
            // The launcher banner sequence starts over once a day has passed since the last request.
            if (lastGenericBannerTime != 0
                    && (System.currentTimeMillis() - lastGenericBannerTime) >= ONE_DAY_MILLIS) {
                sequenceCounter.set(0);
            }

            // Example: builds at t=0 and t=1h send 0 and 1. A build 25h after the second finds a
            // gap of over a day, resets the counter and sends 0 again. The very first build skips
            // the reset because lastGenericBannerTime is still 0.
            Integer sequenceNumber = sequenceCounter.getAndIncrement();
            Log.debug("GetBanner", "GENERIC_LAUNCHER_BANNER, sequenceNumber:" + sequenceNumber);
            params.put("sequence", sequenceNumber);
            // The time is stored after the number is chosen, so the next build's one-day check
            // measures from this request.
            lastGenericBannerTime = System.currentTimeMillis();
        }
        // Adds the id from UMAUniqueID for the app context, then the stored country under the
        // country key.
        params.put("umaId", UMAUniqueID.getId(AppContext.getContext()));
        CountryPrefs.addCountry(params, "country");
        return params;
    }
}
