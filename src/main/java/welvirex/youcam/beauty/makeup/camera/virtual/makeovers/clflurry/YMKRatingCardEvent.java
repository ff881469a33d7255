/*
 * Builds the rating card event from its only operation, Show, mapped to "show". The public
 * constructor prepares the parameters and does not send the event itself.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The app-rating card on the result page.
 */
public class YMKRatingCardEvent extends FlurryEvent {
    public enum Operation {
        Show("show");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKRatingCardEvent(Operation operation) {
        super("YMK_Rating_Card", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        addCommonParams(params);
    }
}
