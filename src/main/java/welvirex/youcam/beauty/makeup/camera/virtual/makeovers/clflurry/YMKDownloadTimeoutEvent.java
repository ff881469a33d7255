/*
 * Reports a timed-out multi-part download. The builder holds the task set, and send creates the
 * event, which counts all parts and the timed-out parts, then sends it through sendDeferred
 * instead of send.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

import com.pf.common.downloader.MultiPartTaskManager;

/**
 * A look download timed out: how many parts it had and how many of them timed out.
 */
public class YMKDownloadTimeoutEvent extends FlurryEvent {
    public static final class TimeoutEventBuilder {
        private final MultiPartTaskManager.TaskSet taskSet;

        public TimeoutEventBuilder(MultiPartTaskManager.TaskSet taskSet) {
            this.taskSet = taskSet;
        }

        public void send() {
            new YMKDownloadTimeoutEvent(taskSet).sendDeferred();
        }
    }

    private YMKDownloadTimeoutEvent(MultiPartTaskManager.TaskSet taskSet) {
        super("YMK_Download_Timeout", "1");
        // A part counts once if it has any connection or read timeout, however many it has. For
        // example, 4 parts where one had two read timeouts and another had one connection timeout
        // give parts 4 and timeout_parts 2.
        int timedOut = 0;
        for (MultiPartTaskManager.PartTask task : taskSet.tasks) {
            if (!task.connectionTimeouts.isEmpty() || !task.readTimeouts.isEmpty()) {
                timedOut++;
            }
        }
        final Map<String, String> params = defaultParams();
        params.put("parts", String.valueOf(taskSet.tasks.size()));
        params.put("timeout_parts", String.valueOf(timedOut));
        addCommonParams(params);
    }
}
