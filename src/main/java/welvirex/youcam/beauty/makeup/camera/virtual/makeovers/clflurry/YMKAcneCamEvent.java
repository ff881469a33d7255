package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * An action in the acne camera, with the page that opened it and whether the camera (rather than
 * its result page) is showing.
 */
public class YMKAcneCamEvent extends FlurryEvent {
    private static volatile Source source = Source.SKINCARE_PREVIEW;
    private static volatile String sourceId;
    private static volatile boolean inCamera;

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

    /** The page that opens the camera, and the id of what it was opened on (may be null). */
    public static void setSource(Source value, String id) {
        source = value;
        sourceId = id;
    }

    public static void setInCamera(boolean value) {
        inCamera = value;
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        private Builder(String operation) {
            params.put("ver", "1");
            params.put("operation", operation);
            params.put("source", source.name);
            params.put("source_id", sourceId);
            params.put("page", inCamera ? "camera" : "result");
        }

        public void send() {
            new YMKAcneCamEvent(params).send();
        }
    }

    private YMKAcneCamEvent(Map<String, String> params) {
        super("YMK_AcneCam");
        addCommonParams(params);
    }
}
