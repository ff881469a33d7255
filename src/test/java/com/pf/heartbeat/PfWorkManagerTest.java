package com.pf.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PfWorkManagerTest {
    @Test
    public void registeredTaskRunsAndItsNextRunIsScheduled() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        final long period = TimeUnit.HOURS.toMillis(24);
        PfWorkManager.Task task = new PfWorkManager.Task() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public Map<String, String> getParams() {
                return new HashMap<>();
            }

            @Override
            public PfWorkManager.Schedule getSchedule() {
                return new PfWorkManager.Schedule() {
                    public long getPeriod() { return period; }
                    public long getOffset() { return PfWorkManager.computeOffset(period); }
                    public long getMinInterval() { return 0; }
                    public long getNextTime(long last) { return last + period; }
                    public boolean isOverdue(long last) { return last + period < System.currentTimeMillis(); }
                    public PfWorkManager.DataType getDataType() { return PfWorkManager.DataType.CN_NOTIFICATION; }
                };
            }

            @Override
            protected void execute() {
                ran.countDown();
            }
        };
        PfWorkManager.getInstance().register(task);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);
        List<WorkInfo> infos = PfWorkManager.getInstance().getWorkInfos().blockingGet();
        WorkInfo info = infos.stream().filter(i -> "CN_NOTIFICATION".equals(i.getAction())).findFirst().get();
        assertTrue(info.getLastSuccessTime() > 0);
        assertEquals(info.getLastSuccessTime() + period, info.getNextWakeupTime());
    }
}
