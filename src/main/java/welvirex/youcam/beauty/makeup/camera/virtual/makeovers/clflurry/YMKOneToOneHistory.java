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

    public static final class Builder {
        public void send(Operation operation) {
            new YMKOneToOneHistory(operation).send();
        }
    }

    private YMKOneToOneHistory(Operation operation) {
        super("YMK_OneToOne_History", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        params.put("source", backActivity);
        addCommonParams(params);
    }
}
