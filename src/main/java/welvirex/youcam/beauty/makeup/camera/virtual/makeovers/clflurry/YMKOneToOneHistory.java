package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The one-to-one call history page: shown, or what was tapped there, with the screen that opened
 * it.
 */
public class YMKOneToOneHistory extends FlurryEvent {
    private static volatile String backActivity = "";

    public enum Operation {
        SHOW("show"),
        CALL("call"),
        MESSAGE("message"),
        BA_PROFILE("ba_profile"),
        TRY_IT("try_it"),
        ADD_TO_CART("add_to_cart"),
        CART("cart");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /** The screen that the history page was opened from. */
    public static void setBackActivity(String activity) {
        backActivity = activity;
    }

    /** The advisor, store and customer of the page, the product tapped; the page fills them in with(). */
    public static final class Builder {
        public String baId;
        public String storeId;
        public String customerId;
        public String backActivity;
        public boolean isBA;
        public String productKey;

        /** Fills the event's fields; a filling that fails is logged and the event keeps what it has. */
        public Builder with(io.reactivex.functions.Consumer<Builder> filler) {
            try {
                filler.accept(this);
            } catch (Exception e) {
                com.pf.common.utility.Log.error("YMKOneToOneHistory", "fill", e);
            }
            return this;
        }

        public void send(Operation operation) {
            new YMKOneToOneHistory(operation, this).send();
        }
    }

    private YMKOneToOneHistory(Operation operation, Builder builder) {
        super("YMK_OneToOne_History", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        params.put("source", builder.backActivity != null ? builder.backActivity : backActivity);
        params.put("role", builder.isBA ? "ba" : "customer");
        putIfSet(params, "ba_id", builder.baId);
        putIfSet(params, "store_id", builder.storeId);
        putIfSet(params, "customer_id", builder.customerId);
        putIfSet(params, "product_key", builder.productKey);
        addCommonParams(params);
    }

    private static void putIfSet(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
