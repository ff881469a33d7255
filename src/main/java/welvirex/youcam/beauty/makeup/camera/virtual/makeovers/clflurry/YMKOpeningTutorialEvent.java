/*
 * Records the first-run tutorial being shown or left through its start button. Builder keeps the
 * operation and the page number, and its send() creates the event through the private constructor.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The first-run tutorial: shown, or left with its start button.
 */
public class YMKOpeningTutorialEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        GET_STARTED("get_started");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Operation operation;
        /**
         * Stays 0 when page() is never called, so the event then reports page "0".
         */
        private int page;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        /** The tutorial page on screen. */
        public Builder page(int page) {
            this.page = page;
            return this;
        }

        public void send() {
            new YMKOpeningTutorialEvent(this).send();
        }
    }

    private YMKOpeningTutorialEvent(Builder builder) {
        super("YMK_Opening_Tutorial", "1");
        final Map<String, String> params = paramsWithOperation(builder.operation.name);
        // String.valueOf turns the number into text; for example, page 2 becomes "2".
        params.put("page", String.valueOf(builder.page));
        addCommonParams(params);
    }
}
