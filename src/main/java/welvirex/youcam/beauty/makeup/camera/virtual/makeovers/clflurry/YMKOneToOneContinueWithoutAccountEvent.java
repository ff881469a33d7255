/*
 * Records the offer to continue a one-to-one call without an account. Builder only holds the
 * operation, and its send() builds and sends the event because the constructor is private; the
 * event carries the operation plus the common parameters.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The one-to-one call offer to go on without an account: shown, or the choice made.
 */
public class YMKOneToOneContinueWithoutAccountEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        CONTINUE("continue"),
        REGISTER("register");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Operation operation;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKOneToOneContinueWithoutAccountEvent(this).send();
        }
    }

    private YMKOneToOneContinueWithoutAccountEvent(Builder builder) {
        super("YMK_OneToOne_Continue_Without_Account", "1");
        // No other parameter is added, so the three operations differ only by their names.
        final Map<String, String> params = paramsWithOperation(builder.operation.name);
        addCommonParams(params);
    }
}
