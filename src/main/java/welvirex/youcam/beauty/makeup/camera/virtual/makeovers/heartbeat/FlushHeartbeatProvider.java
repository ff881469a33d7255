/*
 * Registers a FLUSH job with PfWorkManager that sends an empty parameter map. Its period and
 * enabled flag come from the A/B test worker-ping config, falling back to 12 hours and to enabled
 * when that lookup throws. Scheduling is relative rather than slot-aligned: the next run is the
 * last run plus one period, with zero offset and a 5-minute minimum interval.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat;

import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.abtest.ABTestController;

public class FlushHeartbeatProvider implements PfWorkManager.Provider {
    private static final long INTERVAL = TimeUnit.MINUTES.toMillis(5L);
    private final PfWorkManager.Schedule schedule = new PfWorkManager.Schedule() {
        @Override
        public long getPeriod() {
            // The config is read on every call, so getNextTime and isOverdue follow a config
            // change at once.
            try {
                return ABTestController.getWorkerPingConfig(this.getDataType()).period;
            } catch (Throwable t) {
                //12 hours
                return 12 * 60 * 60 * 1000L;
            }
        }

        @Override
        public long getOffset() {
            return 0;
        }

        @Override
        public long getMinInterval() {
            return INTERVAL;
        }

        @Override
        public long getNextTime(long l) {
            return l + this.getPeriod();
        }

        @Override
        public boolean isOverdue(long currentTime) {
            // Overdue only once more than a full period has passed; with a 12h period and a last
            // run at 0h, that means after 12h.
            return currentTime + this.getPeriod() < System.currentTimeMillis();
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.FLUSH;
        }
    };

    @Override
    public boolean isEnabled() {
        // Any Throwable from the config lookup leaves the job enabled.
        try {
            return ABTestController.getWorkerPingConfig(schedule.getDataType()).isEnable;
        } catch (Throwable e) {
            return true;
        }
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return schedule;
    }
}
