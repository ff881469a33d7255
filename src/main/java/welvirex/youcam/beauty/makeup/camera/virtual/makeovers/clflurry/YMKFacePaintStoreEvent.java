/*
 * Reports that the face paint store opened: the static send builds an event whose default
 * parameters get the source text, and sends it at once.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The face paint store was opened, and from where.
 */
public class YMKFacePaintStoreEvent extends FlurryEvent {
    /**
     * FEATURE_ROOM is the only source, and it sends "featureroom".
     */
    public enum Source {
        FEATURE_ROOM("featureroom");

        final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public static void send(Source source) {
        new YMKFacePaintStoreEvent(source).send();
    }

    private YMKFacePaintStoreEvent(Source source) {
        super("YMK_Face_Paint_Store", "1");
        final Map<String, String> params = defaultParams();
        params.put("source", source.name);
        addCommonParams(params);
    }
}
