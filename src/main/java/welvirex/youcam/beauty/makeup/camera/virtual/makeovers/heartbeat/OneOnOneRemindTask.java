/*
 * Runs OneOnOneRemindService.remind() as a PfWorkManager task once per 24-hour slot, with slots
 * shifted by PfWorkManager.computeOffset. Whether it runs is decided by
 * OneOnOneRemindService.isEnabled, and it sends an empty parameter map.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat;

import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.OneOnOneRemindService;

public class OneOnOneRemindTask extends PfWorkManager.Task {
    @Override
    public boolean isEnabled() {
        return OneOnOneRemindService.isEnabled();
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        // A new Schedule is built on each call; it holds no state, so every instance answers the
        // same.
        return new PfWorkManager.Schedule() {
            @Override
            public long getPeriod() {
                return TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
            }

            @Override
            public long getOffset() {
                return PfWorkManager.computeOffset(getPeriod());
            }

            @Override
            public long getMinInterval() {
                return 0;
            }

            @Override
            public long getNextTime(long l) {
                // With offset 3h and period 24h, a last run at 30h aligns to 27h, so the next run
                // is 51h.
                return alignToPeriod(l) + getPeriod();
            }

            @Override
            public boolean isOverdue(long l) {
                long currentTime = System.currentTimeMillis();
                // Overdue when the last run is before the start of the current 24-hour slot.
                return l < alignToPeriod(currentTime);
            }

            @Override
            public PfWorkManager.DataType getDataType() {
                return PfWorkManager.DataType.ONE_ON_ONE_REMIND;
            }

            private long alignToPeriod(long last) {
                long offset = getOffset();
                long period = getPeriod();
                // (last - offset) / period truncates toward zero, so times at or after the offset
                // floor to their slot start.
                return (last - offset) / period * period + offset;
            }
        };
    }

    @Override
    protected void execute() {
        OneOnOneRemindService.remind();
    }
}
