/*
 * Records the photo picker opening the live camera or showing its tile ad. SelectPhotoEventSender
 * builds the parameter map with version "1", puts the operation and page, and may add an ad type.
 * Its send() passes the map to the private constructor.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The photo picker: the live camera opened from it, or its tile ad shown.
 */
public class YMKSelectPhotoEvent extends FlurryEvent {
    public enum Operation {
        LIVE_CAM("livecam"),
        AD_SHOW("ad_show");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Page {
        NONE(""),
        SELECT_PHOTO("select_photo"),
        ALBUM("album");

        final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public static final class SelectPhotoEventSender {
        /**
         * The operation argument is empty here; the sender's constructor then puts the operation
         * itself.
         */
        private final Map<String, String> params = buildVersionParams("1", "");

        public SelectPhotoEventSender(Operation operation, Page page) {
            params.put("operation", operation.name);
            // Page.NONE puts an empty string as the page.
            params.put("page", page.name);
        }

        public SelectPhotoEventSender setAdType(String adType) {
            params.put("ad_type", adType);
            return this;
        }

        public void send() {
            new YMKSelectPhotoEvent(params).send();
        }
    }

    private YMKSelectPhotoEvent(Map<String, String> params) {
        super("YMK_Select_Photo", "1");
        addCommonParams(params);
    }
}
