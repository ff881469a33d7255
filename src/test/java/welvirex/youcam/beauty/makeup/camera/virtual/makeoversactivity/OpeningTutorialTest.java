package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;

/** The opening tutorial: shown on the first start, and whenever the test settings' "force enable opening tutorial" switch is on. */
@RunWith(RobolectricTestRunner.class)
public class OpeningTutorialTest {

    @Test
    public void firstStartOpensTutorialAndALaterStartGoesHome() {
        startOpensTutorialAndSkippingItGoesHome();

        Activity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LauncherActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    /** The test settings' switch, turned on and applied (the page scrolls to it), forces the tutorial on a later start. */
    @Test
    public void forcedTutorialOpensOnStartAndSkippingItGoesHome() throws Exception {
        AppServer server = AppStartTest.serveApp();
        try {
            Activity tests = LauncherJobsTest.testSettings();
            ViewGroup settings = tests.findViewById(R.id.setting_file_list);
            for (int i = 0; i < settings.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) settings.getChildAt(i);
                if (((TextView) row.getChildAt(0)).getText().equals(tests.getString(R.string.test_setting_force_enable_opening_tutorial))) {
                    row.getChildAt(2).performClick();
                }
            }
            View apply = tests.findViewById(R.id.testSettingApplyBtn);
            UnitsJobsTest.layOut(tests);
            assertTrue("Apply is on the screen, for the change", apply.getHeight() > 0 && apply.isEnabled());
            apply.performClick();
            UnitsJobsTest.await(() -> !apply.isEnabled());
            startOpensTutorialAndSkippingItGoesHome();
        } finally {
            TestConfigHelper.getInstance().setOpeningTutorialForced(false);
            AppStartTest.stopServing(server);
        }
    }

    /** The splash opens the tutorial; skipping it (and confirming) goes to the launcher. */
    private static void startOpensTutorialAndSkippingItGoesHome() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OpeningTutorialActivity.class.getName(), next.getComponent().getClassName());

        OpeningTutorialActivity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class, next).setup().get();
        tutorial.findViewById(R.id.tutorialSkipBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(LauncherActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }
}
