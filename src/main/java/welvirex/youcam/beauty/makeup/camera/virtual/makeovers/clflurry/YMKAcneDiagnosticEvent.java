package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * An action on the acne diagnosis page (its products, routines, diary), with the page that opened
 * the acne camera.
 */
public class YMKAcneDiagnosticEvent extends FlurryEvent {
    private static volatile Source source = Source.SKINCARE_PREVIEW;
    private static volatile String sourceId;

    public enum Source {
        SKINCARE_PREVIEW("skincare_preview"),
        SKIN_DIARY_BUTTON("skin_diary_button"),
        SKIN_DIARY_RING("skin_diary_ring");

        final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public static Builder create(String operation) {
        return new Builder(operation);
    }

    /** The page that opens the acne camera, and the id of what it was opened on (may be null). */
    public static void setSource(Source value, String id) {
        source = value;
        sourceId = id;
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        private Builder(String operation) {
            params.put("ver", "1");
            params.put("operation", operation);
            params.put("source", source.name);
            params.put("source_id", sourceId);
        }

        /** How long the page has been showing, in milliseconds. */
        public Builder stayTime(long millis) {
            params.put("stay_time", String.valueOf(millis));
            return this;
        }

        public Builder productId(String id) {
            params.put("product_id", id);
            return this;
        }

        public Builder routineId(String id) {
            params.put("routine_id", id);
            return this;
        }

        public void send() {
            new YMKAcneDiagnosticEvent(params).send();
        }
    }

    private YMKAcneDiagnosticEvent(Map<String, String> params) {
        super("YMK_Acne_Diagnostic");
        addCommonParams(params);
    }
}
