/*
 * Builds the event list request and its parser. The provider sends the event type in lower case,
 * the paging window, the change time and the banner flag, adds event id, brand id and banner
 * duration only when they are not null, then adds the stored country. The parser wraps the reply
 * text in an EventListResponse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import java.util.Locale;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.EventType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.EventListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

/** One page of the events of a type changed since a time, optionally one event or one brand's. */
final class EventListRequests {

    /**
     * offset and rowCount set the page, for example 20 and 20 for the second page of twenty.
     * lastModified asks only for events changed after that time.
     */
    static UrlParamsProvider eventListRequest(final EventType eventType, final int offset, final int rowCount, final long lastModified,
                                              final boolean ignoreBanner, final String eventId, final String brandId, final String bannerDuration) {
        return () -> {
            UrlParams params = new UrlParams(YMKNetworkAPI.getEventsUrl());
            YMKNetworkAPI.addCommonParams(params);
            // Locale.US keeps the lower-casing the same on every device, whatever the default
            // locale is.
            params.put("type", eventType.name().toLowerCase(Locale.US));
            params.put("offset", offset);
            params.put("rowCount", rowCount);
            params.put("lastModified", lastModified);
            params.put("ignoreBanner", ignoreBanner);
            // A null eventId, brandId or bannerDuration is left out of the query rather than sent
            // as empty.
            if (eventId != null) {
                params.put("eventId", eventId);
            }
            if (brandId != null) {
                params.put("brandId", brandId);
            }
            if (bannerDuration != null) {
                params.put("bannerDuration", bannerDuration);
            }
            // Added last, under the key "country".
            CountryPrefs.addCountry(params, "country");
            return params;
        };
    }

    /**
     * Constructor failures, checked ones included, are rethrown through
     * ThrowableUtils.asUnchecked.
     */
    static ResponseConverter<EventListResponse> eventListParser() {
        return response -> {
            try {
                return new EventListResponse(response);
            } catch (Throwable e) {
                throw ThrowableUtils.asUnchecked(e);
            }
        };
    }
}
