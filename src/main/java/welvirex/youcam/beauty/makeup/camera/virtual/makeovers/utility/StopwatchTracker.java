/*
 * Measures elapsed time using per-id stacks of System.nanoTime marks held by one shared instance.
 * recordLap pushes a mark and elapsedSince pops the newest one, so nested start and stop pairs on
 * the same id match last-in, first-out.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StopwatchTracker {

    private Map<Integer, List<Long>> lapTimes = new HashMap<>();

    private StopwatchTracker() {
    }

    public void recordDefaultLap() {
        recordLap(0);
    }

    public void recordLap(int lapId) {
        final long now = System.nanoTime();
        List<Long> times = lapTimes.get(lapId);
        if (times == null) {
            times = new ArrayList<>();
            lapTimes.put(lapId, times);
        }
        times.add(now);
    }

    /**
     * Returns -1 when the id has no marks. For example, after recordLap(1) at t1 and again at t2,
     * the first elapsedSince(1, …) measures from t2 and the second from t1. convert truncates, so
     * 1,999,999 ns in MILLISECONDS gives 1.
     */
    public long elapsedSince(int lapId, TimeUnit unit) {
        final List<Long> times = lapTimes.get(lapId);
        if (times == null) {
            return -1;
        }

        final int index = times.size() - 1;
        if (index < 0) {
            return -1;
        }

        final long start = times.remove(index);
        long elapsed = System.nanoTime() - start;
        return unit == TimeUnit.NANOSECONDS
                ? elapsed
                : unit.convert(elapsed, TimeUnit.NANOSECONDS);
    }

    /**
     * Formats lap 0 in milliseconds; formatWith must accept one long argument, such as "%d ms".
     */
    public String formatElapsed(String formatWith) {
        return formatElapsedWith(formatWith, 0, TimeUnit.MILLISECONDS);
    }

    public String formatElapsedWith(String formatWith, int lapId, TimeUnit unit) {
        return String.format(
                Locale.US,
                formatWith,
                elapsedSince(lapId, unit)
        );
    }

    public static StopwatchTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        public static StopwatchTracker INSTANCE = new StopwatchTracker();
    }
}
