package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import appserver.AppServer;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.CLFlurryAgentHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.DeepLinkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExtraDownloadActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SettingActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;

/**
 * The DAU promotion chain: a session's end sets the alarm, the alarm's broadcast enqueues the
 * promotion work, the work posts the notification (and sets the next promotion's alarm), and its
 * tap opens the screen of the promotion's deep link; the other promotions' taps open theirs.
 * JobScheduler runs no jobs under Robolectric, so the test hands the enqueued work to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class DauPromoteChainTest {

    @Test
    public void sessionEndSchedulesThePromotionWhoseLooksLinkOpensTheCamera() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Screens that earlier tests in this JVM left open still hold the analytics session.
        for (int i = 0; i < 100; i++) {
            CLFlurryAgentHelper.endSession(context);
        }
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        screen.pause().stop();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull("the session's end sets the promotion alarm", alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        context.sendBroadcast(fired);
        ShadowLooper.idleMainLooper();
        assertNotNull("the alarm's broadcast enqueues the promotion work",
                ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1004));

        Robolectric.buildService(DauPromoteService.class).create().get().onHandleWork(fired);
        // Another test's background work (a call reminder) may post too: the promotion's is the one that opens a deep link.
        Intent tap = null;
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            Intent saved = shadowOf(notification.contentIntent).getSavedIntent();
            if (DeepLinkActivity.class.getName().equals(saved.getComponent().getClassName())) {
                tap = saved;
            }
        }
        assertNotNull("the promotion's notification opens the deep link screen", tap);
        assertEquals(DauPromoteUnit.Notification.A.deeplink, tap.getDataString());

        Intent camera = opened(tap);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("Look", camera.getStringExtra("Type"));
        assertEquals("thumb_live_1", camera.getStringExtra("Guid"));
    }

    /** The lipstick promotion's link opens the camera with its built-in lipstick (the pattern and palette the app ships) on. */
    @Test
    public void lipstickPromotionPutsItsBuiltInLipstickOn() throws Exception {
        LiveLookManager engine = LiveLookManager.getInstance();
        engine.clear(); // an earlier test's colours, gone with its process on a device
        AppServer server = AppStartTest.serveApp();
        try {
            PlainPanelsTest.startAndDownload(null); // the app has started, the camera is allowed
            Robolectric.buildActivity(CameraActivity.class, opened(tapOf(DauPromoteUnit.Notification.B))).setup();
            UnitsJobsTest.await(() -> "lipstick_palette_01_19".equals(engine.getPaletteGuid(BeautyMode.LIP_STICK)));
            assertEquals("patten_lipstick_03", engine.getPatternGuid(BeautyMode.LIP_STICK));
            assertEquals(0xFFC03048, engine.getColor(BeautyMode.LIP_STICK).getColor());
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    @Test
    public void naturalLooksPromotionOpensTheDownloadPageOfItsCategory() {
        Intent page = opened(tapOf(DauPromoteUnit.Notification.C));
        assertEquals(ExtraDownloadActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(7420059L, page.getLongExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 0));
        assertNotNull(Robolectric.buildActivity(ExtraDownloadActivity.class, page).setup().get());
    }

    /** The intent of a promotion's notification tap, as the promotion service puts it. */
    public static Intent tapOf(DauPromoteUnit.Notification promotion) {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        DauPromoteUnit.putNotificationExtras(tap, promotion);
        return tap;
    }

    /** The screen that the deep link screen opens for a tap. */
    public static Intent opened(Intent tap) {
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, tap).setup().get();
        return shadowOf(deepLink).getNextStartedActivity();
    }
}
