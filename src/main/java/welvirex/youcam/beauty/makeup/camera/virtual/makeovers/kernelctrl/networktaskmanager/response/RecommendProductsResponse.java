/*
 * A reply model for the recommendation request: the recommended products, extra info passed on as
 * it is, and events to report, with the error fields beside them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

/** The AI recommendation reply: the products that fit the uploaded face, and the event to report. */
@JsonModel
public class RecommendProductsResponse extends GsonBaseResponse {
    /**
     * Set by the reply when the request failed; otherwise they stay null.
     */
    public String errorCode;
    public String errorType;
    public String sessionId;
    /**
     * Products, misc and countlyEvent start non-null (an empty, unmodifiable list and empty
     * holders), so readers can walk them without null checks when those parts are not set.
     */
    public List<ProductItem> products = Collections.emptyList();
    public RecommendMisc misc = new RecommendMisc();
    public CountlyEvent countlyEvent = new CountlyEvent();

    /**
     * Takes the status from the base class's parseResponseStatus rather than a field of this
     * class.
     */
    public YMKNetworkAPI.ResponseStatus getStatus() {
        return parseResponseStatus();
    }

    @JsonModel
    public static class ProductItem {
        private String type;
        private String skuType;
        private String skuGuid;
        private String itemGuid;
        private String productIcon;
        /**
         * Unlike the lists of the outer class it has no default and stays null when not set, so
         * callers must check it.
         */
        private List<String> hexColorCodes;

        public String getType() {
            return type;
        }

        public String getSkuType() {
            return skuType;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getItemGuid() {
            return itemGuid;
        }

        public String getProductIcon() {
            return productIcon;
        }

        public List<String> getHexColorCodes() {
            return hexColorCodes;
        }
    }

    /** What else the server tells about the recommendation; passed on to the result page as it is. */
    @JsonModel
    public static class RecommendMisc {
        /**
         * Has no default: null when the reply carries no info.
         */
        public Map<String, Object> info;
    }

    @JsonModel
    public static class CountlyEvent {
        /**
         * Each event is a flat map of string keys to string values; starts as an empty,
         * unmodifiable list.
         */
        public List<Map<String, String>> events = Collections.emptyList();
    }
}
