/*
 * Reports that the hair store opened: track builds an event whose default parameters get the
 * source text, and sends it at once.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The hair (wig) store was opened, and from where.
 */
public class YMKHairStoreEvent extends FlurryEvent {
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

    public static void track(Source source) {
        new YMKHairStoreEvent(source).send();
    }

    private YMKHairStoreEvent(Source source) {
        super("YMK_Hair_Store", "1");
        final Map<String, String> params = defaultParams();
        params.put("source", source.name);
        addCommonParams(params);
    }
}
