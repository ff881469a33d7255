/*
 * Robolectric tests that walk the home screen, the first-run tutorial and the settings screens by
 * clicking views and checking the intent each click queues. Three helpers share the work: launcher
 * builds the launch activity and follows finishing screens until LauncherActivity is reached.
 * click presses a view, asserts the target and starts it through AppStartTest.start, and
 * testSettings chains these through settings and About into the test settings. Most clicks are
 * followed by idling the main looper before the queued intent is read, and work that ends off the
 * main thread is awaited with bounded sleep loops.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest.start;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

/** The first-run tutorial, the home screen's buttons and the settings rows open their screens and do their work. */
@RunWith(RobolectricTestRunner.class)
// Runs in AppStartTest's sandbox: the app's static database helper there already belongs to started apps.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherJobsTest extends WithAppServer {

    /**
     * Builds the activity the package's launch intent names; while the current screen is
     * finishing, the screen it started is started in its place, for at most three hops, and the
     * screen reached must be LauncherActivity.
     */
    static Activity launcher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        for (int hop = 0; activity.isFinishing() && hop < 3; hop++) {
            activity = start(shadowOf(activity).getNextStartedActivity());
        }
        // Lets work posted by the launcher run before callers click its views.
        ShadowLooper.idleMainLooper();
        assertEquals(LauncherActivity.class, activity.getClass());
        return activity;
    }

    /** Clicks the view and starts the screen that the click asks for. */
    static Activity click(Activity from, int id, Class<? extends Activity> expected) {
        from.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(from).getNextStartedActivity();
        // The target is asserted before start, so a wrong screen fails here rather than inside
        // start.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(next);
    }

    @Test
    public void skippingTheTutorialOpensTheLauncher() {
        Activity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.tutorialSkipBtn).performClick();
        // button1 is the confirmation dialog's positive button; after it the tutorial must have
        // started the launcher and be finishing.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LauncherActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    /** About shows the app's version; five quick taps on its hidden spot open the test settings, whose rows open the info pages. */
    @Test
    public void aboutShowsTheVersionAndFiveTapsOpenTheTestSettingsAndTheirInfoPages() {
        Activity tests = testSettings();
        // Each pair is a title string resource and the activity its info row must open; the
        // resolved title also serves as the assertion message.
        Object[][] pages = {{R.string.test_setting_title_photo_output_size, PhotoOutputSizeInfoActivity.class},
                {R.string.test_setting_advertisement_info, AdvertisementActivity.class},
                {R.string.test_setting_content_version_info, ContentVersionInfoActivity.class},
                {R.string.test_setting_show_all_camera_info, ShowAllCameraInfoActivity.class}};
        for (Object[] page : pages) {
            Intent opened = clickInfoRow(tests, (Integer) page[0]);
            assertEquals(tests.getString((Integer) page[0]), ((Class<?>) page[1]).getName(), opened.getComponent().getClassName());
            // start must also build an activity of that very class from the intent.
            assertEquals(page[1], start(opened).getClass());
        }
    }

    /** The test settings, opened from the launcher's settings: About (which shows the version), then five quick taps on its hidden spot. */
    static Activity testSettings() {
        Activity settings = click(launcher(), R.id.launcherSettingButton, SettingActivity.class);
        Activity about = click(settings, R.id.btn_about, AboutActivity.class);
        assertEquals("1.0.0 (1)", ((TextView) about.findViewById(R.id.currentVersionBtn).findViewById(R.id.bc_goto_right_text)).getText().toString());
        View hidden = about.findViewById(R.id.launcherTestSettingBtn);
        // Touches are dispatched rather than clicks, each a fresh ACTION_DOWN at time zero and
        // position 0,0; the test settings open only after the fifth.
        for (int tap = 0; tap < 5; tap++) {
            hidden.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
        }
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(TestSettingActivity.class.getName(), next.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        return start(next);
    }

    /** Clicks the test settings' info row of the title: the intent it sent. */
    static Intent clickInfoRow(Activity tests, int title) {
        ViewGroup info = tests.findViewById(R.id.info_list);
        for (int i = 0; i < info.getChildCount(); i++) {
            // Each row's first child must be a TextView with its title; every matching row is
            // clicked, and with no match nothing is clicked and the returned intent is null.
            if (((TextView) ((ViewGroup) info.getChildAt(i)).getChildAt(0)).getText().toString().equals(tests.getString(title))) {
                info.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        return shadowOf(tests).getNextStartedActivity();
    }

    @Test
    public void looksButtonOpensMoreMakeup() {
        click(launcher(), R.id.launcherExtra, MoreMakeupActivity.class);
    }

    @Test
    public void naturalMakeupTileOpensThePhotoPicker() {
        click(launcher(), R.id.launcherNaturalMakeupBtn, LibraryPickerActivity.class);
    }

    @Test
    public void makeupCamButtonOpensTheCameraOncePermitted() {
        // The camera feature and permissions are set before the launcher is built, so the button's
        // click goes straight to the camera screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity launcher = launcher();
        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CameraActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void countryPickedInSettingsIsSaved() throws Exception {
        Activity settings = click(launcher(), R.id.launcherSettingButton, SettingActivity.class);
        Activity picker = click(settings, R.id.btn_change_country, CountryPickerActivity.class);
        ListView list = (ListView) ((ViewGroup) picker.findViewById(R.id.country_picker_scroll_content)).getChildAt(0);
        // The row position for France is its index in Locale.getISOCountries, so the picker's list
        // must follow that order; the same value is passed as the row id.
        int france = java.util.Arrays.asList(Locale.getISOCountries()).indexOf("FR");
        list.performItemClick(null, france, france);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(android.R.id.button1).performClick();
        // Polls up to 50 times, sleeping 100 ms and advancing the looper one second each time,
        // until the picker finishes.
        for (int i = 0; i < 50 && !picker.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // Upper-cased with Locale.US so a stored lower-case code still compares equal.
        assertEquals("FR", CountryPrefs.getCountryCode().toUpperCase(Locale.US));
    }

    @Test
    public void feedbackFromSettingsIsMailed() throws Exception {
        Activity settings = click(launcher(), R.id.launcherSettingButton, SettingActivity.class);
        Activity edit = click(settings, R.id.btn_send_feedback, Y4BEditFeedbackActivity.class);
        // The form's first three children are used as the description field, the email field and
        // the send control.
        ViewGroup form = (ViewGroup) ((ViewGroup) edit.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("The camera is slow");
        ((EditText) form.getChildAt(1)).setText("user@example.com");
        form.getChildAt(2).performClick();
        Intent next = shadowOf(edit).getNextStartedActivity();
        // The send opens a preview screen; the second child of its content view is the control
        // that mails the feedback.
        Activity preview = start(next);
        ((ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // Waits up to about five seconds for the app server to receive a mail; exactly one must
        // arrive, containing the description.
        for (int i = 0; i < 50 && server.getMails().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, server.getMails().size());
        assertTrue(server.getMails().get(0).toString().contains("The camera is slow"));
    }
}
