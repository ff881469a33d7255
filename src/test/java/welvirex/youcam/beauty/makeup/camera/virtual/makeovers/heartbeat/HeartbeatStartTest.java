package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat;

import static org.junit.Assert.fail;

import com.pf.heartbeat.PfWorkManager;
import com.pf.heartbeat.WorkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start registers the heartbeat providers, and each gets its next run scheduled. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatStartTest {
    @Test
    public void appStartSchedulesTheReminderHeartbeat() throws Exception {
        for (int i = 0; i < 50; i++) {
            for (WorkInfo info : PfWorkManager.getInstance().getWorkInfos().blockingGet()) {
                if ("ONE_ON_ONE_REMIND".equals(info.getAction()) && info.getNextWakeupTime() > System.currentTimeMillis()) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("no reminder heartbeat scheduled");
    }
}
