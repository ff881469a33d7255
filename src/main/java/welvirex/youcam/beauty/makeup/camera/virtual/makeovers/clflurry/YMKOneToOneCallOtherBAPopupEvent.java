/*
 * Records the pop-up that offers another beauty advisor. A Builder collects the operation and an
 * optional brand id, and its send() is the only way to create the event, because the constructor
 * is private.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The pop-up offering another beauty advisor when one is busy: shown, or call now.
 */
public class YMKOneToOneCallOtherBAPopupEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        CALL_NOW("call_now");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Operation operation;
        private String brandId;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder brandId(String brandId) {
            this.brandId = brandId;
            return this;
        }

        public void send() {
            new YMKOneToOneCallOtherBAPopupEvent(this).send();
        }
    }

    private YMKOneToOneCallOtherBAPopupEvent(Builder builder) {
        super("YMK_OneToOne_Call_Other_BA_Popup", "1");
        final Map<String, String> params = paramsWithOperation(builder.operation.name);
        // brand_id is put even when brandId() was never called, so the value is then null.
        params.put("brand_id", builder.brandId);
        addCommonParams(params);
    }
}
