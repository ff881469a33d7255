/*
 * Builds the promotion-button tap event through TabEventListener: a caller creates one with the
 * product guids and button, chains the optional setters, then calls send or build. The static page
 * is read when each listener is created, so setPage must run before the listener is made for the
 * change to reach its event. The private constructor copies the listener's fields into a parameter
 * map. It adds feature, link validity, browser type and browser status only when they were set,
 * and toExtra turns the event's parameters into a JSON string.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.google.gson.Gson;
import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * A tap on a product's promotion button (purchase, free sample, more info, review), and how the
 * page it opened loaded in the browser.
 */
public class YMKClickFeatureRoomPromotionButtonEvent extends FlurryEvent {
    /**
     * Shared by every listener created afterwards and volatile, so a page set on one thread is
     * seen when a listener is created on another; it starts as the feature room.
     */
    private static volatile Page page = Page.FEATURE_ROOM;

    /**
     * Each constant carries the text sent as the page parameter, for example LIVE_CAM sends
     * "livecam"; the two enums below work the same way.
     */
    public enum Page {
        FEATURE_ROOM("featureroom"),
        LIVE_CAM("livecam");

        final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public enum BrowserType {
        NONE("none"),
        CHROMETAB("chrometab");

        final String name;

        BrowserType(String name) {
            this.name = name;
        }
    }

    public enum BrowserStatus {
        NONE("none"),
        LOADING("loading"),
        LOADED("loaded");

        final String name;

        BrowserStatus(String name) {
            this.name = name;
        }
    }

    public static void setPage(Page value) {
        page = value;
    }

    /** Builds the event for one button of one product; kept by the browser to report loading. */
    public static final class TabEventListener {
        private final String skuGuid;
        private final String itemGuid;
        private final String button;
        /**
         * Read once when the listener is created, so a later setPage does not change it: a
         * listener made in the feature room still reports "featureroom" after setPage(LIVE_CAM).
         */
        private final Page eventPage = page;
        private YMKFeatures.EventFeature feature;
        /**
         * Boxed so that null can mean "not set"; the constructor then leaves link_valid out of the
         * event entirely.
         */
        private Boolean linkValid;
        /**
         * Both stay null until withDefaults or a setter runs, and a null one is left out of the
         * event.
         */
        private BrowserType browserType;
        private BrowserStatus browserStatus;

        public TabEventListener(String skuGuid, String itemGuid, String button) {
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
            this.button = button;
        }

        public TabEventListener setFeature(YMKFeatures.EventFeature feature) {
            this.feature = feature;
            return this;
        }

        public TabEventListener setLinkValid(boolean linkValid) {
            this.linkValid = linkValid;
            return this;
        }

        /** The tap itself: no browser has opened the page yet. */
        public TabEventListener withDefaults() {
            this.browserType = BrowserType.NONE;
            this.browserStatus = BrowserStatus.NONE;
            return this;
        }

        public TabEventListener setBrowserType(BrowserType browserType) {
            this.browserType = browserType;
            return this;
        }

        public TabEventListener setBrowserStatus(BrowserStatus browserStatus) {
            this.browserStatus = browserStatus;
            return this;
        }

        /**
         * Returns null if neither withDefaults nor setBrowserStatus has run.
         */
        public BrowserStatus getBrowserStatus() {
            return browserStatus;
        }

        /**
         * Each call makes a new event from the listener's current fields, so the same listener can
         * be built again after setBrowserStatus to report a later loading state.
         */
        public YMKClickFeatureRoomPromotionButtonEvent build() {
            return new YMKClickFeatureRoomPromotionButtonEvent(this);
        }

        public void send() {
            build().send();
        }
    }

    private YMKClickFeatureRoomPromotionButtonEvent(TabEventListener listener) {
        super("YMK_Click_FeatureRoom_Promotion_Button");
        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.put("page", listener.eventPage.name);
        params.put("sku_guid", listener.skuGuid);
        params.put("item_guid", listener.itemGuid);
        params.put("button", listener.button);
        // Optional fields are added only when non-null; a listener with only constructor values
        // sends ver, page, sku_guid, item_guid and button.
        if (listener.feature != null) {
            params.put("feature", listener.feature.getName());
        }
        if (listener.linkValid != null) {
            params.put("link_valid", yesNo(listener.linkValid));
        }
        if (listener.browserType != null) {
            params.put("browser_type", listener.browserType.name);
        }
        if (listener.browserStatus != null) {
            params.put("browser_status", listener.browserStatus.name);
        }
        addCommonParams(params);
    }

    /** The event's parameters as JSON, for an intent extra that a web screen sends on. */
    public String toExtra() {
        // Makes a new Gson on each call and serializes whatever getParams returns into one JSON
        // string.
        return new Gson().toJson(getParams());
    }
}
