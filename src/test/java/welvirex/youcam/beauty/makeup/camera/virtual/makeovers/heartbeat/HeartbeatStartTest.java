/*
 * Waits for the heartbeat work that the app registers at start, polling PfWorkManager's work infos
 * until the FLUSH action shows a past success and a wakeup time in the future.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat;

import static org.junit.Assert.fail;

import com.pf.heartbeat.PfWorkManager;
import com.pf.heartbeat.WorkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start registers the heartbeat providers; the flush heartbeat runs and gets its next run scheduled. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatStartTest {
    @Test
    public void appStartRunsAndSchedulesTheFlushHeartbeat() throws Exception {
        // The loop polls 50 times with 100 ms between tries, so the heartbeat gets roughly five
        // seconds.
        for (int i = 0; i < 50; i++) {
            for (WorkInfo info : PfWorkManager.getInstance().getWorkInfos().blockingGet()) {
                // The FLUSH work must meet all three conditions at once: a matching action, a
                // success time above zero and a next wakeup time later than now.
                if ("FLUSH".equals(info.getAction()) && info.getLastSuccessTime() > 0 && info.getNextWakeupTime() > System.currentTimeMillis()) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("the flush heartbeat did not run");
    }
}
