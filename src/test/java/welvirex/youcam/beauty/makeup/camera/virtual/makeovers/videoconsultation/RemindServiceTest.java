/*
 * Sets reminders for brands "7" and "8", cancels "8", then has the no-argument remind() notify and
 * clear them. The daily task's isEnabled follows whether any reminder is kept: false before, true
 * while "7" is kept, and false after the notification.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat.OneOnOneRemindTask;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.OneOnOneRemindService;

/** "Remind me when service hours begin": kept per brand, told once by the daily task, then forgotten. */
@RunWith(RobolectricTestRunner.class)
public class RemindServiceTest {

    @Test
    public void reminderIsKeptThenNotifiedOnceByTheDailyTask() {
        OneOnOneRemindTask task = new OneOnOneRemindTask();
        assertFalse(task.isEnabled());
        assertTrue(OneOnOneRemindService.remind("7").blockingGet());
        assertTrue(OneOnOneRemindService.remind("8").blockingGet());
        assertTrue(OneOnOneRemindService.cancelRemind("8").blockingGet());
        assertTrue(OneOnOneRemindService.isReminded("7"));
        assertFalse(OneOnOneRemindService.isReminded("8"));
        assertTrue(task.isEnabled());

        // Each blockingGet above waited for its change to finish, so this call sees only "7" kept
        // and posts a single notification.
        OneOnOneRemindService.remind();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertFalse(OneOnOneRemindService.isReminderSet());
        assertFalse(task.isEnabled());
    }
}
