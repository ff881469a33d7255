/*
 * Sends the YMK_Session_Start event and holds two process-wide timestamps that callers set through
 * static setters and other events read back.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

public class SessionStartEvent extends FlurryEvent {

    /**
     * Static, so shared by all instances; both stay 0 until their setter runs, and the constructor
     * never sets them.
     */
    private static long startTime;
    private static long resumeTime;

    public static long getInitialId() {
        return startTime;
    }

    public static void setStartTime(final long startTime) {
        SessionStartEvent.startTime = startTime;
    }

    public static void setResumeTime(final long resumeTime) {
        SessionStartEvent.resumeTime = resumeTime;
    }

    /**
     * Returns resumeTime; SessionEndEvent subtracts it from System.nanoTime().
     */
    public static long getInitialSource() {
        return resumeTime;
    }

    public SessionStartEvent() {

        super("YMK_Session_Start", "5");

        Map<String, String> params = defaultParams();
        params.put("session_start", "yes");

        mergeParams(params);
    }
}
