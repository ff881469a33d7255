package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug;

import com.pf.common.utility.Log;

/** Times named sections of work and logs how long each took when it is closed. */
public final class TraceLogger {

    private TraceLogger() {
    }

    public static TraceSection begin(String tag, String name) {
        return new TraceSection(tag, name);
    }

    public static final class TraceSection {
        private final String tag;
        private final String name;
        private final long startTime = System.currentTimeMillis();

        TraceSection(String tag, String name) {
            this.tag = tag;
            this.name = name;
        }

        public void close() {
            Log.verbose(tag, name + " took " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }
}
