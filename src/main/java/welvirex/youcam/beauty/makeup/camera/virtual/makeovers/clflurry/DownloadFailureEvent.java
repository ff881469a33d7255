/*
 * Reports per-part download timeouts as "YMK_download_part_timeout" analytics events.
 * DownloadFailureReport wraps a task set; its send() walks the tasks and builds one event per part
 * task that has recorded timeouts. Each event lists that task's connection and read timeouts under
 * numbered keys.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.utility.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public class DownloadFailureEvent extends FlurryEvent {
    private DownloadFailureEvent(final MultiPartTaskManager.PartTask task) {
        super("YMK_download_part_timeout");
        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");

        // Keys are 1-based: a task with connection timeouts [5000, 8000] yields
        // connection_timeout_1=5000 and connection_timeout_2=8000.
        for (int i = 0; i < task.connectionTimeouts.size(); ++i) {
            params.put("connection_timeout_" + (i + 1), Integer.toString(task.connectionTimeouts.get(i)));
        }
        for (int i = 0; i < task.readTimeouts.size(); ++i) {
            params.put("read_timeout_" + (i + 1), Integer.toString(task.readTimeouts.get(i)));
        }

        addCommonParams(params);
    }


    public static final class DownloadFailureReport {
        private final MultiPartTaskManager.TaskSet taskSet;

        public DownloadFailureReport(MultiPartTaskManager.TaskSet taskSet) {
            this.taskSet = taskSet;
        }

        public void send() {
            for (MultiPartTaskManager.PartTask task : taskSet.tasks) {
                // A task with no timeouts of either kind is skipped, so a set whose tasks all lack
                // timeouts sends nothing.
                if (CollectionUtils.isEmpty(task.connectionTimeouts) && CollectionUtils.isEmpty(task.readTimeouts)) {
                    continue;
                }
                // Each qualifying task becomes its own event, so one report can produce several
                // events.
                new DownloadFailureEvent(task).sendDeferred();
            }
        }
    }
}
