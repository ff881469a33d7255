/*
 * Reports feature room actions in two ways. Builder.send reports one operation with an optional
 * feature tab, while recordFeature collects feature names in a shared set that flush turns into
 * one FEATURES event. Both static methods hold the class lock, which guards that set.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An action in a photo-edit feature room; the features entered during an edit session are
 * recorded and sent together by flush when the session ends.
 */
public class YMKFeatureRoomOperationEvent extends FlurryEvent {
    /**
     * Insertion-ordered and free of duplicates, so recording "lips", "eye", "lips" gives
     * "lips,eye" at flush.
     */
    private static final Set<String> features = new LinkedHashSet<>();

    public enum Operation {
        CHANGE_TAB("change_tab"),
        UNFOLD("unfold"),
        FAVORITE("favorite"),
        FINETUNE("finetune"),
        DOWNLOAD("download"),
        INTENSITY("intensity"),
        FEATURES("features");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Operation operation;
        private String featureTab;
        /**
         * Filled only by flush; events sent from the public builder leave it null.
         */
        private String features;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setFeatureTab(String featureTab) {
            this.featureTab = featureTab;
            return this;
        }

        public void send() {
            new YMKFeatureRoomOperationEvent(this).send();
        }
    }

    private YMKFeatureRoomOperationEvent(Builder builder) {
        super("YMK_FeatureRoom_Operation", "1");
        final Map<String, String> params = paramsWithOperation(builder.operation.name);
        // Both values are put even when null; which of them is set depends on whether the event
        // came from flush or from a caller.
        params.put("feature_tab", builder.featureTab);
        params.put("features", builder.features);
        addCommonParams(params);
    }

    public static synchronized void recordFeature(String feature) {
        features.add(feature);
    }

    /** Sends the features recorded since the last flush, if any. */
    public static synchronized void flush() {
        if (features.isEmpty()) {
            return;
        }
        final Builder builder = new Builder(Operation.FEATURES);
        // Joined and cleared before send, and send also runs under the lock. A recordFeature from
        // another thread therefore waits until flush returns and lands in the next batch.
        builder.features = String.join(",", features);
        features.clear();
        builder.send();
    }
}
