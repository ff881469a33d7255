/*
 * Gathers device, mode, resolution, camera facing and timing values in ProcessingTimeBuilder and
 * sends them as the YMK_Processing_Time event. The builder seeds manufacturer and model. Each
 * with-method writes its keys into a synchronized map and returns the builder, and send() creates
 * a new event that copies that map over defaultParams(). Float values go through one DecimalFormat
 * guarded by its own lock in format(), so the with-methods are not synchronized.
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

public final class ProcessingTimeEvent extends FlurryEvent {
    private ProcessingTimeEvent(final ProcessingTimeBuilder builder) {

        super("YMK_Processing_Time", "1");

        // Builder keys overwrite any default key of the same name.
        Map<String, String> params = defaultParams();
        params.putAll(builder.params);

        addCommonParams(params);
    }

    public static final class ProcessingTimeBuilder {

        private final Map<String, String> params;
        private final DecimalFormat formatter;

        public ProcessingTimeBuilder() {

            // The synchronized wrapper makes each single put atomic, so setters called from
            // different threads don't corrupt the map.
            params = Collections.synchronizedMap(new HashMap<String, String>());
            // Locale.US symbols keep '.' as the separator; "0.0" with HALF_UP gives one fraction
            // digit, e.g. 5f gives "5.0" and 12.25f gives "12.3".
            formatter = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);

            formatter.setRoundingMode(RoundingMode.HALF_UP);
        }

        public ProcessingTimeBuilder withLookGuid(final String lookGuid) {

            params.put("look_guid", lookGuid);
            return this;
        }

        /**
         * No mode key exists unless this is called; putMode is used only here.
         */
        public ProcessingTimeBuilder usePhotoMode() {

            putMode("photo");
            return this;
        }

        private void putMode(final String m) {

            params.put("mode", m);
        }

        /**
         * Locks the formatter itself rather than the builder, because DecimalFormat keeps mutable
         * state while formatting and all four float setters share this one instance.
         */
        private String format(final float value) {

            synchronized (formatter) {
                return formatter.format(value);
            }
        }

        public ProcessingTimeBuilder withFps(final float fps) {

            params.put("fps", format(fps));
            return this;
        }

        public ProcessingTimeBuilder withResolution(final int width, final int height) {

            params.put("res_width", Integer.toString(width));
            params.put("res_height", Integer.toString(height));
            return this;
        }

        public ProcessingTimeBuilder withFacing(final boolean isBack) {

            params.put("facing", isBack ? "back" : "front");
            return this;
        }

        public ProcessingTimeBuilder withProcessingTime(final float ms) {

            params.put("processing_time", format(ms));
            return this;
        }

        public ProcessingTimeBuilder withGpuProcessingTime(final float ms) {

            params.put("gpu_processing_time", format(ms));
            return this;
        }

        public ProcessingTimeBuilder withCpuProcessingTime(final float ms) {

            params.put("cpu_processing_time", format(ms));
            return this;
        }

        /**
         * Each call makes a new event from the map's current contents, so later setter calls and
         * another send() are possible.
         */
        public void send() {

            new ProcessingTimeEvent(this).send();
        }
    }
}
