/*
 * Reports detail-page actions: a Builder fills a map with version "1" and the operation's text,
 * setSkuGuid optionally adds the product, and send hands the map to a new event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * An action on a look's detail page (its products, tutorial, sharing).
 */
public class YMKDetailPageEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        BACK("back"),
        TUTORIAL("tutorial"),
        SHARE_LOOK("share_look"),
        PURCHASE("purchase"),
        PURCHASE_ALL("purchase_all"),
        MORE_INFO("more_info");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(Operation operation) {
            params.put("ver", "1");
            params.put("operation", operation.name);
        }

        /**
         * Without this call the event's map holds just ver and operation.
         */
        public Builder setSkuGuid(String skuGuid) {
            params.put("sku_guid", skuGuid);
            return this;
        }

        public void send() {
            new YMKDetailPageEvent(params).send();
        }
    }

    private YMKDetailPageEvent(Map<String, String> params) {
        // The superclass gets only the event name; the version is already in the map as ver.
        super("YMK_Detail_Page");
        addCommonParams(params);
    }
}
