package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.Country;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ConsultationCountryActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ConsultationSecretPageActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ConsultationSettingActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SplashActivity;

/** The consultation settings: a brand id entered on the secret page starts the consultation mode; a country chosen in its settings restarts it. */
@RunWith(RobolectricTestRunner.class)
// Runs in AppStartTest's sandbox: the app's static database helper there already belongs to started apps.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsultationJobsTest extends WithAppServer {
    /** A kiosk's owner enters a brand id on the secret page: the brand's settings are fetched, then the app starts again in that brand. */
    @Test
    public void brandIdFromTheSecretPageIsFetchedAndStartsConsultationMode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        launchWithBrand(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), "brand-3");
        server.put("brands", "brand-9", brand("brand-9"));
        // Nothing in the app opens the secret page: the device's owner starts it (README).
        Activity secret = Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup().get();
        secret.findViewById(R.id.changeBrandIdButton).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(input).getView()).setText("brand-9");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent restart = awaitStart(secret, SplashActivity.class);
        assertEquals("brand-9", ConsultationModeUnit.getBrandId());
        assertEquals("Brand brand-9", ConsultationModeUnit.getBrandTitle());
        assertTrue(ConsultationModeUnit.isConsultationPending());
        assertEquals(LauncherActivity.class, start(restart).getClass());
        assertTrue(ConsultationModeUnit.isActive());
        UnitsJobsTest.await(() -> !ConsultationModeUnit.isConsultationPending());
    }

    @Test
    public void countryChosenInConsultationSettingsIsSavedAndTheModeRestarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity launcher = launchWithBrand(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), "brand-3");
        launcher.findViewById(R.id.launcherSettingButton).performClick();
        Activity settings = start(shadowOf(launcher).getNextStartedActivity());
        assertEquals(ConsultationSettingActivity.class, settings.getClass());

        settings.findViewById(R.id.btn_change_country).performClick();
        Activity picker = start(shadowOf(settings).getNextStartedActivity());
        assertEquals(ConsultationCountryActivity.class, picker.getClass());
        ListView list = (ListView) ((ViewGroup) picker.findViewById(R.id.country_picker_scroll_content)).getChildAt(0);
        int position = -1;
        for (int i = 0; i < list.getCount() && position < 0; i++) {
            position = "FR".equalsIgnoreCase(((Country) list.getItemAtPosition(i)).getCode()) ? i : -1;
        }
        list.performItemClick(null, position, position);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        awaitStart(picker, SplashActivity.class);

        assertEquals("FR", CountryPrefs.getCountryCode().toUpperCase(Locale.US));
        assertTrue(ConsultationModeUnit.isConsultationPending());
    }

    /** A kiosk before its trial's end runs; past it, its screen shows the end's notice, which only closes the app. */
    @Test
    public void kioskPastItsEndDateGetsTheExpiryNotice() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchWithBrand(launch, "brand-3");
        assertNull(expiryNotice());

        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(System.currentTimeMillis() - 60_000L);
        start(launch);
        Dialog notice = expiryNotice();
        assertNotNull("the expired kiosk tells so", notice);
        assertFalse(shadowOf(notice).isCancelable());
    }

    /** The shown dialog that tells of the trial's end, or null. */
    private static Dialog expiryNotice() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message != null && message.getText().toString().startsWith("The trial period ended") ? dialog : null;
    }

    /** The intent that starts the screen, once the activity (in the background work it started) sent it. */
    private static Intent awaitStart(Activity activity, Class<? extends Activity> screen) throws InterruptedException {
        Intent[] started = new Intent[1];
        UnitsJobsTest.await(() -> {
            for (Intent next; started[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started[0] = screen.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** A brand's consultation setting as the server keeps it. */
    private static JsonObject brand(String brandId) {
        JsonObject brand = new JsonObject();
        brand.addProperty("brandId", brandId);
        brand.addProperty("brandTitle", "Brand " + brandId);
        return brand;
    }

    /** Follows the intent to the launcher with the brand's launch setting in force, as the server's init reply sets it. */
    private Activity launchWithBrand(Intent intent, String brandId) {
        JsonObject launchSetting = brand(brandId);
        server.put("brands", brandId, launchSetting);
        JsonObject init = new JsonObject();
        init.add("launchSetting", launchSetting);
        server.putSetting("init", init);
        // The app asked for its init reply at its start, before this test's server ran.
        QuickLaunchPreferenceHelper.setLaunchSetting(launchSetting);
        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(System.currentTimeMillis() + 60_000L);
        Activity activity = start(intent);
        ShadowLooper.idleMainLooper();
        assertEquals(LauncherActivity.class, activity.getClass());
        return activity;
    }
}
