/*
 * Records actions in the one-to-one consultation screens. logEntry stores the entry source and its
 * id in static fields and then sends the entry event. Every later event built with Builder reads
 * those fields, along with registerPage, when it is constructed, so they describe the most recent
 * entry until logEntry runs again. Builder fills a map with the version, the operation and any
 * optional fields, and send() passes that same map to the private constructor, which adds the
 * shared fields and the common parameters.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * An action in the one-to-one video consultation screens (brand wall, call list, history), with
 * where the user entered them from.
 */
public class YMKOneToOneConsultationEvent extends FlurryEvent {
    /** Whether the user came through the sign-up page first; set by the opening tutorial. */
    public static volatile String registerPage = RegisterPage.NO.getValue();
    /**
     * Stays empty until logEntry runs, so events sent before any entry carry an empty source.
     */
    private static volatile String source = "";
    /**
     * Null until logEntry runs, and logEntry may also set it to null.
     */
    private static volatile String sourceId;

    public enum Operation {
        ENTRY("entry"),
        SHOW("show"),
        NO_ONLINE_SHOW("no_online_show"),
        RECENT_SHOW("recent_show"),
        BRAND_SHOW("brand_show"),
        INTRO_VIDEO("intro_video"),
        EL_WEB_MESSAGE("el_web_message"),
        CALL_NOW("call_now"),
        REMIND_ME("remind_me"),
        CANCEL_REMINDER("cancel_reminder"),
        SHOP_CART("shop_cart"),
        BALANCE("balance"),
        RATING("rating"),
        BACK("back");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        LAUNCHER_TILE("launcher_tile"),
        LIVE_CAM("livecam"),
        ONE_ON_ONE_HISTORY("one_on_one_history");

        private final String value;

        Source(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Tab {
        CALL("call"),
        RECENT_SHOW("recent_show");

        private final String name;

        Tab(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum RegisterPage {
        YES("yes"),
        NO("no");

        private final String value;

        RegisterPage(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        /**
         * The map is built here and later changed by the constructor, so sending one Builder twice
         * puts the source fields again, with their values at the second send.
         */
        public Builder(Operation operation) {
            params.put("ver", "1");
            params.put("operation", operation.name);
        }

        public Builder brandId(String brandId) {
            params.put("brand_id", brandId);
            return this;
        }

        public Builder available(boolean available) {
            params.put("available", yesNo(available));
            return this;
        }

        /**
         * Takes any string; Tab.getName() gives the expected values, for example "recent_show".
         */
        public Builder setTab(String tab) {
            params.put("tab", tab);
            return this;
        }

        public void send() {
            new YMKOneToOneConsultationEvent(params).send();
        }
    }

    /** The user enters the consultation screens from a source (and the id of what, may be null). */
    public static void logEntry(String entrySource, String entrySourceId) {
        // Both fields are written before the event is built, because the constructor reads them.
        source = entrySource;
        sourceId = entrySourceId;
        new Builder(Operation.ENTRY).send();
    }

    private YMKOneToOneConsultationEvent(Map<String, String> params) {
        super("YMK_OneToOne_Consultation");
        params.put("source", source);
        params.put("source_id", sourceId);
        params.put("register_page", registerPage);
        addCommonParams(params);
    }
}
