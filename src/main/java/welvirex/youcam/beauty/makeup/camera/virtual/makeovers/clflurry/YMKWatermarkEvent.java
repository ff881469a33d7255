/*
 * Sends the "YMK_watermark" analytics event when the watermark is removed or reappears. The caller
 * creates a Builder with the operation and calls send(), which runs the private constructor.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

public class YMKWatermarkEvent extends FlurryEvent {
    public static final class Builder {
        private final Operation operation;
        public Builder(Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKWatermarkEvent(this).send();
        }
    }

    public enum Operation {
        REMOVE("remove"),
        REAPPEAR("reappear");
        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }
    }

    private YMKWatermarkEvent(final Builder builder) {
        super("YMK_watermark");
        // The parameters combine version "2" with the operation's value, for example "remove".
        final Map<String, String> params = buildVersionParams("2", builder.operation.getValue());
        this.addCommonParams(params);
    }
}
