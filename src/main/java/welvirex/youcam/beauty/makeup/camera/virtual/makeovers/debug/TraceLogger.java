package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug;

import android.os.SystemClock;

import com.pf.common.utility.Log;

/**
 * Times named sections of work: begin opens a section, close logs how long it took.
 */
public final class TraceLogger {
    private TraceLogger() {
    }

    public static TraceSection begin(String tag, String name) {
        return new TraceSection(tag, name);
    }

    public static final class TraceSection {
        private final String tag;
        private final String name;
        private final long start = SystemClock.elapsedRealtime();
        private boolean closed;

        TraceSection(String tag, String name) {
            this.tag = tag;
            this.name = name;
        }

        /** Logs the elapsed time once; later calls do nothing. */
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            Log.verbose(tag, "[" + name + "] " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
