package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * Logs the events that are one call with no event class of their own: the share of a campaign
 * collage.
 */
public final class ClflurryLogger {
    private ClflurryLogger() {
    }

    /** The campaign collage of the given event was shared. */
    public static void logShareEvent(String eventId) {
        final FlurryEvent event = new FlurryEvent("YMK_Campaign_Share", "1");
        final Map<String, String> params = event.defaultParams();
        params.put("event_id", eventId);
        event.addCommonParams(params);
        event.send();
    }
}
