/*
 * Robolectric tests of the home screen, driven on the main looper. Two of them point the app at a
 * local server with AppStartTest.serveApp and stop it in a finally block with
 * AppStartTest.stopServing, so a failed test does not leave the server configured for the tests
 * after it. Because network work finishes on other threads, these tests poll with looper idling
 * and real sleeps until the expected state appears. showsServerBanner recognises the served image
 * by the colour of its centre pixel.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import appserver.AppServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau.DauPromoteChainTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.DeepLinkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SettingActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.WebViewerExActivity;

/** The home screen's jobs from the app's start: its tiles' analytics events, its banners and settings from the server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    @Test
    public void settingsTileSendsItsClickEventToTheAnalyticsSink() throws Exception {
        Activity launcher = UnitsJobsTest.launcher();
        launcher.findViewById(R.id.launcherSettingButton).performClick();
        // Runs the work posted by the click, so the next activity and the analytics event exist
        // before they are read.
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // Only tile click events are considered; the last one is the settings tap.
        JsonObject params = UnitsJobsTest.lastEventParams(launcher, event -> "YMK_Launcher_Tile_Clicks".equals(event.get("event").getAsString()));
        assertEquals("Setting", params.get("tile").getAsString());
        // An empty session id would mean the event was logged outside an analytics session.
        assertFalse("the event carries the analytics session", params.get("session_id").getAsString().isEmpty());
    }

    /**
     * The server's banner and card settings show on the launcher; the banner's web link, wrapped as
     * the app wraps one (ymk://action_redirect), opens the page in the app's web viewer.
     */
    @Test
    public void launcherShowsTheServersBannersAndCardsAndABannerOpensItsLink() throws Exception {
        // The server is configured before the launcher starts, so the launcher's first requests go
        // to it.
        AppServer server = AppStartTest.serveApp();
        try {
            // The page is only a link target and is never loaded; it is compared with the viewer's
            // extra at the end.
            String page = server.url() + "/files/0/page.html";
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A solid green image lets showsServerBanner recognise it whatever scaling the banner
            // view applies.
            Bitmap green = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            green.eraseColor(Color.GREEN);
            green.compress(Bitmap.CompressFormat.PNG, 100, png);
            // The returned file URL gets the banner file name appended in the JSON below.
            String image = server.putFile(png.toByteArray());
            server.put("banners", JsonParser.parseString("{\"adUnitID\":\"PF_YMK_LAUNCHER_BANNER_ROTATE\","
                    + "\"adUnit\":{\"adUnitID\":\"PF_YMK_LAUNCHER_BANNER_ROTATE\",\"rotationPeriod\":5000},"
                    + "\"banners\":[{\"adUnitItemID\":\"banner-1\",\"type\":\"EVENT_BANNER\",\"lastModified\":1,\"rotationMS\":5000,"
                    + "\"endDate\":" + (System.currentTimeMillis() + 86_400_000L) + ",\"adImageURL\":\"" + image + "/banner_16to9.jpg\","
                    + "\"actionURL\":\"" + ActionUrlHelper.toActionUrl(page) + "\"}]}").getAsJsonObject());
            // Listing only the horoscope card means the card that bcCardTarget stands for should
            // be hidden.
            server.putSetting("launcher/settings", JsonParser.parseString("{\"cards\":[\"card_horoscope\"]}").getAsJsonObject());

            Activity launcher = UnitsJobsTest.launcher();
            View target = null;
            ViewPager banners = launcher.findViewById(R.id.launcher_banner_viewpager);
            // Up to 100 rounds of 100 ms looper time plus 100 ms of real sleep, about 20 seconds
            // in all, stopping as soon as the card is hidden and the green banner shows.
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                target = launcher.findViewById(R.id.bcCardTarget);
                if (target != null && target.getVisibility() == View.GONE && showsServerBanner(banners)) {
                    break;
                }
                Thread.sleep(100);
            }
            assertEquals("the settings' card list hides the other cards", View.GONE, target.getVisibility());
            assertTrue("the server's banner image is shown", showsServerBanner(banners));

            View shown = null;
            // The loop keeps the banner image of the pager's last child.
            for (int i = 0; i < banners.getChildCount(); i++) {
                shown = banners.getChildAt(i).findViewById(R.id.banner_image);
            }
            shown.performClick();
            Intent link = shadowOf(launcher).getNextStartedActivity();
            ResolveInfo handler = launcher.getPackageManager().resolveActivity(link, 0);
            assertEquals(DeepLinkActivity.class.getName(), handler.activityInfo.name);
            // DauPromoteChainTest.opened returns the intent DeepLinkActivity starts for the link.
            Intent viewer = DauPromoteChainTest.opened(link.setClassName(launcher, handler.activityInfo.name));
            assertEquals(WebViewerExActivity.class.getName(), viewer.getComponent().getClassName());
            // The viewer receives the unwrapped page address as its RedirectUrl extra.
            assertEquals(page, viewer.getStringExtra("RedirectUrl"));
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** The item tree's first load raises the looks button's new badge; the launcher hears of it on the main thread, where it shows the badge. */
    @Test
    public void firstItemTreeRaisesTheLooksBadgeOnTheMainThread() throws Exception {
        AppServer server = AppStartTest.serveApp();
        try {
            // A thread-safe list, because the listener may run on any thread while the test thread
            // reads it.
            List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
            Activity launcher = UnitsJobsTest.launcher();
            // Each notification records whether it arrived on the main looper.
            NetworkManager2.getInstance().addListener(() -> onMainThread.add(Looper.myLooper() == Looper.getMainLooper()));
            // The launcher is told its window has focus, as it would be once shown.
            launcher.onWindowFocusChanged(true);
            View badge = launcher.findViewById(R.id.launcherExtraNewIcon);
            // Waits until the badge becomes visible.
            UnitsJobsTest.await(() -> badge.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, badge.getVisibility());
            // At least one notification must have arrived; otherwise the main-thread check below
            // would pass with nothing checked.
            assertFalse(onMainThread.isEmpty());
            assertFalse("the badge listeners are told on the main thread", onMainThread.contains(false));
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** A page of the banner pager shows the server's green image. */
    private static boolean showsServerBanner(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.banner_image);
            if (image != null && image.getDrawable() instanceof BitmapDrawable) {
                Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
                // The centre of a solid green image stays green after scaling, so one pixel
                // identifies the served banner.
                if (shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.GREEN) {
                    return true;
                }
            }
        }
        return false;
    }
}
