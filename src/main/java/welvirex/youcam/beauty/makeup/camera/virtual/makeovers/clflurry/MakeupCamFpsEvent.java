/*
 * Collects camera frame-rate and timing figures in FpsEventBuilder and sends them as the
 * YMK_MakeupCam_FPS event. The builder starts with the device manufacturer and model. Each
 * with-method adds or replaces one or two keys and returns the builder for chaining, and send()
 * turns the current map into a new event. Float values pass through one shared DecimalFormat, so
 * those setters are synchronized on the builder; the map is wrapped with
 * Collections.synchronizedMap for single puts.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.os.Build;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MakeupCamFpsEvent extends FlurryEvent {
    private MakeupCamFpsEvent(final FpsEventBuilder builder) {

        super("YMK_MakeupCam_FPS", "4");

        // Builder values are copied over defaultParams(), so a builder key that matches a default
        // key replaces the default.
        Map<String, String> params = defaultParams();
        params.putAll(builder.params);

        addCommonParams(params);
    }

    public static final class FpsEventBuilder {

        private final Map<String, String> params;
        private final DecimalFormat formatter;

        public FpsEventBuilder() {

            params = Collections.synchronizedMap(new HashMap<String, String>());
            // US symbols fix the decimal separator as '.' whatever the device locale; the pattern
            // always gives one fraction digit, e.g. 7f gives "7.0" and 12.25f rounds HALF_UP to
            // "12.3".
            formatter = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);

            formatter.setRoundingMode(RoundingMode.HALF_UP);
        }

        public FpsEventBuilder withLookGuid(final String lookGuid) {

            params.put("look_guid", lookGuid);
            return this;
        }

        /**
         * Without this call no mode key is set; putMode has no other caller in this builder.
         */
        public FpsEventBuilder usePhotoMode() {

            putMode("photo");
            return this;
        }

        private void putMode(final String m) {

            params.put("mode", m);
        }

        /**
         * Synchronized because DecimalFormat keeps mutable state and this formatter is shared by
         * the four float setters, which all lock the builder.
         */
        public synchronized FpsEventBuilder withFps(final float fps) {

            params.put("fps", formatter.format(fps));
            return this;
        }

        public FpsEventBuilder withResolution(final int width, final int height) {

            params.put("res_width", Integer.toString(width));
            params.put("res_height", Integer.toString(height));
            return this;
        }

        public FpsEventBuilder withFacing(final boolean isBack) {

            params.put("facing", isBack ? "back" : "front");
            return this;
        }

        public synchronized FpsEventBuilder withProcessingTime(final float ms) {

            params.put("processing_time", formatter.format(ms));
            return this;
        }

        public synchronized FpsEventBuilder withGpuProcessingTime(final float ms) {

            params.put("gpu_processing_time", formatter.format(ms));
            return this;
        }

        public synchronized FpsEventBuilder withCpuProcessingTime(final float ms) {

            params.put("cpu_processing_time", formatter.format(ms));
            return this;
        }

        /**
         * Each call builds a fresh event from the map as it stands, so the builder can be changed
         * and sent again.
         */
        public void send() {

            new MakeupCamFpsEvent(this).send();
        }
    }
}
