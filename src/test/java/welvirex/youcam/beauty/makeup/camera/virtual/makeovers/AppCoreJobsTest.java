/*
 * Robolectric tests that send a link to NotificationReceiver, run the main looper so the broadcast
 * is delivered, and then follow the activities started one after another. The receiver hands the
 * link to DeepLinkActivity, which either opens the screen found through the manifest or, for a
 * newer required version, shows RateAppDialog. AppStartTest.start builds the final screen; the
 * brand test checks the parameters of the last analytics event after a launch with a stored brand
 * setting.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.deeplink.NotificationReceiver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.DeepLinkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.RateAppDialog;

/** Deep links and notification taps, from the broadcast Android delivers to the screen the link names. */
@RunWith(RobolectricTestRunner.class)
public class AppCoreJobsTest {

    @Test
    public void notificationTapOpensTheScreenOfItsDeepLink() {
        Context context = RuntimeEnvironment.getApplication();
        Uri link = Uri.parse("ymk://launcher/?SourceType=push");
        context.sendBroadcast(new Intent(context, NotificationReceiver.class).setData(link));
        // Broadcast delivery is posted to the main looper, so it has to run before any started
        // activity can be read.
        ShadowLooper.idleMainLooper();

        // The receiver's first step is to start DeepLinkActivity with the same link as data.
        Intent toDeepLink = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), toDeepLink.getComponent().getClassName());
        assertEquals(link, toDeepLink.getData());

        // setup runs the activity's lifecycle, during which it starts the intent for the link's
        // screen.
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, toDeepLink).setup().get();
        Intent view = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(link, view.getData());
        // Resolving through the package manager uses the manifest's intent filters, as Android
        // would for the implicit intent.
        ResolveInfo screen = context.getPackageManager().resolveActivity(view, 0);
        assertNotNull("the manifest names the link's screen", screen);
        assertEquals(LauncherActivity.class.getName(), screen.activityInfo.name);
        // The class name makes the intent explicit, which AppStartTest.start needs because it
        // reads the component's class name.
        Activity opened = AppStartTest.start(view.setClassName(context, screen.activityInfo.name));
        assertEquals(LauncherActivity.class, opened.getClass());
        assertNotNull(opened.findViewById(R.id.launcherFragmentContainer));
    }

    /** A link that asks for a newer app than this one (the manifest's version) offers the update instead of a screen. */
    @Test
    public void linkForANewerAppOffersTheUpdate() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(context, NotificationReceiver.class).setData(Uri.parse("ymk://makeupcam/?version=99.0.0")));
        ShadowLooper.idleMainLooper();
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // No started activity means DeepLinkActivity stopped at the update offer instead of
        // forwarding the link.
        assertNull("no screen opens", shadowOf(deepLink).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateAppDialog);
    }

    /** In brand mode each event names the beauty advisor (the guide) of the brand's setting. */
    @Test
    public void brandModeEventsNameTheBeautyAdvisor() throws Exception {
        // The brand setting is stored before the app starts so the launch picks it up.
        QuickLaunchPreferenceHelper.setLaunchSetting(JsonParser.parseString("{\"brandId\":\"B1\",\"country\":\"TW\",\"guideId\":\"G7\"}"));
        QuickLaunchPreferenceHelper.QuickLaunchFlags.setBrandId("B1");
        Context context = RuntimeEnvironment.getApplication();
        AppStartTest.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        // A predicate accepting every event picks the most recent event of any kind.
        JsonObject params = UnitsJobsTest.lastEventParams(context, event -> true);
        assertEquals("B1", params.get("brand_id").getAsString());
        assertEquals("G7", params.get("ba_id").getAsString());
    }
}
