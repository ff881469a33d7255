/*
 * Robolectric tests of SplashActivity's choice between the opening tutorial and the launcher. That
 * choice is steered by the tutorial-done preference and by the TestConfigHelper forced switch. A
 * shared helper walks the path of splash, tutorial, skip, confirm dialog and launcher. The first
 * test then starts the splash a second time and depends on the state left by that walk, so the
 * order of its steps matters.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;

/** The opening tutorial: shown on the first start, and whenever the test settings' "force enable opening tutorial" switch is on. */
@RunWith(RobolectricTestRunner.class)
public class OpeningTutorialTest {

    @Test
    public void firstStartOpensTutorialAndALaterStartGoesHome() {
        startOpensTutorialAndSkippingItGoesHome();

        // A second splash in the same test; it has to go straight to the launcher after the
        // tutorial was skipped once.
        Activity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LauncherActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedTutorialOpensOnStartAndSkippingItGoesHome() {
        // With the tutorial marked done, only the forced switch can make the splash open it.
        QuickLaunchPreferenceHelper.setTutorialDone(true);
        TestConfigHelper.getInstance().setOpeningTutorialForced(true);
        try {
            startOpensTutorialAndSkippingItGoesHome();
        } finally {
            // Turned off in finally, so a failed assertion does not leave the switch on for later
            // tests.
            TestConfigHelper.getInstance().setOpeningTutorialForced(false);
        }
    }

    /** The splash opens the tutorial; skipping it (and confirming) goes to the launcher. */
    private static void startOpensTutorialAndSkippingItGoesHome() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash only records the intent it started; the tutorial activity is built by hand
        // from it below.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OpeningTutorialActivity.class.getName(), next.getComponent().getClassName());

        OpeningTutorialActivity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class, next).setup().get();
        tutorial.findViewById(R.id.tutorialSkipBtn).performClick();
        // button1 is the dialog's positive button, the confirmation that skipping asks for.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(LauncherActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }
}
