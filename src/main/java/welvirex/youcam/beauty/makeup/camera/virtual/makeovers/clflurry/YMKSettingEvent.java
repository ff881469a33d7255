/*
 * Records that the settings page was shown. Builder holds the operation, and send() creates the
 * event through the private constructor, which puts the operation's name and the common
 * parameters.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The settings page was shown.
 */
public class YMKSettingEvent extends FlurryEvent {
    public enum Operation {
        /**
         * SHOW is the only operation, so every event has operation "show".
         */
        SHOW("show");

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
            new YMKSettingEvent(this).send();
        }
    }

    private YMKSettingEvent(Builder builder) {
        super("YMK_Setting", "1");
        final Map<String, String> params = paramsWithOperation(builder.operation.name);
        addCommonParams(params);
    }
}
