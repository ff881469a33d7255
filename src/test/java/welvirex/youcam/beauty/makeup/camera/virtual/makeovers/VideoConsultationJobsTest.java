package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.perfectcorp.model.network.account.UserInfo;
import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.utility.AccountManager;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau.DauPromoteChainTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.EditPanelsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.BAChatMenuActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.CallingHistoryActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.CustomerListActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.DummyImageViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.OpenOneOnOneActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.VideoConsultationActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.VideoConsultationUserActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.BCRegisterActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;

/** The video consultation: the brand wall from the server, the sign-in gate, and the call screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A sandbox of its own: the category control keeps the consultation mode of the first camera it saw.
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation")
public class VideoConsultationJobsTest {
    private final UnitsJobsTest server = new UnitsJobsTest();

    @After
    public void stop() {
        AccountManager.saveAccount(null, null, false);
        server.stopServer();
    }

    private static String brand(long id, String name) {
        return "{\"brandId\": " + id + ", \"brandInfo\": {\"name\": \"" + name + "\"}, \"onlineCount\": 1, "
                + "\"servicePeriod\": \"00:00-24:00\", \"serviceHours\": \"Every day, all day\"}";
    }

    /** The server stand-in, once the app has taken its init answer (which names the community server). */
    private AppServer serve() throws Exception {
        AppServer app = server.serve();
        UnitsJobsTest.await(() -> app.url().equals(BcLib.getServerName()));
        return app;
    }

    /** The consultation server's settings: consultation on for all ages, all day; two brands; no advisor. */
    private AppServer consultationServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30; // a device that runs calls
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        AppServer app = serve();
        app.putSetting("do/init", UnitsJobsTest.json("{\"initResponse\": {\"enableConsult\": true, \"misc\": {\"minAge\": 0, \"appVer\": {\"minimum\": \"1.0\"}}}}"));
        app.putSetting("do/misc/serverTime", UnitsJobsTest.json("{\"time\": " + System.currentTimeMillis() + "}"));
        app.putSetting("do/brand/serviceHours", UnitsJobsTest.json("{\"result\": \"00:00-24:00\"}"));
        app.putSetting("do/ba/isBA", UnitsJobsTest.json("{}"));
        app.putSetting("do/brand/list", UnitsJobsTest.json("{\"brands\": [" + brand(7, "Rose") + ", " + brand(8, "Lily") + "], "
                + "\"defaultBrand\": " + brand(7, "Rose") + ", \"onlineCount\": 2}"));
        app.putSetting("do/user/stats", UnitsJobsTest.json("{\"data\": {}}"));
        app.putSetting("do/user/calledBA", UnitsJobsTest.json("{\"data\": []}"));
        app.putSetting("do/call/id", UnitsJobsTest.json("{\"callId\": \"call-1\", \"guestId\": -1}"));
        return app;
    }

    /** The launcher once the consultation server's checks chose its tile of the id (the user's or the advisors' one-on-one tile, the other hidden). */
    private static Activity launcherShowing(int tileId) throws Exception {
        Activity launcher = UnitsJobsTest.launcher();
        launcher.onWindowFocusChanged(true); // shown: it asks for the SKUs' status and downloads them
        int other = tileId == R.id.one_on_one ? R.id.one_on_one_ba : R.id.one_on_one;
        UnitsJobsTest.await(() -> launcher.findViewById(other).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, launcher.findViewById(tileId).getVisibility());
        return launcher;
    }

    /** The screen the launcher's tile of the id opens. */
    private static Activity openTile(int tileId) throws Exception {
        Activity launcher = launcherShowing(tileId);
        launcher.findViewById(tileId).performClick();
        UnitsJobsTest.await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
    }

    /** The advisor's menu, opened by the launcher's Advisors tile for a user whom the server knows as an advisor. */
    private AppServer advisor;
    /** The advisor's server keeps the lipstick SKU, which the app downloads at its start. */
    private boolean lipstickServed;

    private Activity advisorMenu() throws Exception {
        UserInfo user = new UserInfo();
        user.id = 7L;
        AccountManager.saveAccount("token-7", user, false);
        advisor = consultationServer();
        advisor.putSetting("do/ba/isBA", UnitsJobsTest.json("{\"result\": {\"online\": true, "
                + "\"userInfo\": {\"id\": 7, \"displayName\": \"Rose\"}, \"store\": {\"id\": 3}}}"));
        if (lipstickServed) {
            PlainPanelsTest.serveSku(advisor, "lipstick", "LIP_STICK");
        }
        Activity menu = openTile(R.id.one_on_one_ba);
        assertEquals(BAChatMenuActivity.class, menu.getClass());
        return menu;
    }

    /** The screen that the view of the screen opens. */
    private static Activity openFrom(Activity screen, int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        UnitsJobsTest.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent open = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
    }

    /** The advisor's customers (the server's); one opens the calling history with that customer: the calls under their dates with the look tried on. */
    @Test
    public void advisorsMenuOpensTheCustomerListAndACustomersCallingHistory() throws Exception {
        Activity history = customersHistory();
        RecyclerView calls = history.findViewById(R.id.bc_flexible_recyclerview);
        assertTrue(shows(calls, "05 Mar 2019"));
    }

    /** A call's look in the history: its Try-it opens the shop camera (a link of the app) with that look on. */
    @Test
    public void historysTryItOpensTheShopCameraWithItsLook() throws Exception {
        EditPanelsTest.importTemplate("look-1", "<template><look guid=\"look-1\" name=\"Rose\"><effect feature=\"LIP_STICK\" palette=\"rose-lip\"/>"
                + "</look><palette guid=\"rose-lip\" feature=\"LIP_STICK\" color=\"D02040\"/></template>"); // tried on in the call
        LiveLookManager.getInstance().clear(); // an earlier test's colours, gone with its process on a device
        Activity history = customersHistory();
        tryIt(history, history.getString(R.string.item_look_title), "ymk://action/shopmakeupcam/look?");
        UnitsJobsTest.await(() -> "look-1".equals(LiveLookManager.getInstance().getLookGuid()));
        assertEquals("rose-lip", LiveLookManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));
    }

    /** A call's SKU in the history: its Try-it opens the shop camera with the SKU's colour on. */
    @Test
    public void historysTryItOpensTheShopCameraWithItsSku() throws Exception {
        LiveLookManager.getInstance().clear();
        lipstickServed = true;
        Activity history = customersHistory("lipstick-item", "{\"skuGuid\": \"lipstick\", \"skuItemGuid\": \"lipstick-item\", "
                + "\"skuType\": \"lipstick\", \"productName\": \"Rose Red\"}", "Rose Red");
        EditPanelsTest.awaitDownload(advisor, "lipstick", "lipstick-item"); // downloaded at the start
        tryIt(history, "Rose Red", "ymk://action/shopmakeupcam/lipstick?");
        UnitsJobsTest.await(() -> !LiveLookManager.getInstance().getColors(BeautyMode.LIP_STICK).isEmpty());
        assertEquals(0xFFD02040, LiveLookManager.getInstance().getColor(BeautyMode.LIP_STICK).getColor());
    }

    /** The calling history of the advisor's customer (from the advisor's menu and customer list), its call's look shown. */
    private Activity customersHistory() throws Exception {
        return customersHistory("look-1", "{\"lookGuid\": \"look-1\"}", null);
    }

    /** The same, the call's product of that key (the server's answer for it) shown by its title (a look's: the look title). */
    private Activity customersHistory(String productKey, String product, String title) throws Exception {
        Activity menu = advisorMenu();
        advisor.putSetting("do/ba/customers", UnitsJobsTest.json("{\"data\": [{\"userId\": 9, \"user\": {\"id\": 9, \"displayName\": \"Ann\"}}]}"));
        advisor.putSetting("do/call/history", UnitsJobsTest.json("{\"histories\": [{\"time\": 1551796200000, "
                + "\"tryOnInfo\": {\"productKeys\": [\"" + productKey + "\"]}}]}"));
        advisor.putSetting("do/call/looks", UnitsJobsTest.json("{\"looks\": [" + product + "]}"));
        Activity customers = openFrom(menu, R.id.ba_menu_customer_list);
        assertEquals(CustomerListActivity.class, customers.getClass());
        RecyclerView list = customers.findViewById(R.id.bc_flexible_recyclerview);
        UnitsJobsTest.await(() -> shows(list, "Ann"));
        UnitsJobsTest.clickItem(list, 0);
        Intent open = shadowOf(customers).getNextStartedActivity();
        assertTrue(URLDecoder.decode(open.getStringExtra("CustomerInfo"), "UTF-8").contains("\"userId\":9"));
        Activity history = Robolectric.buildActivity(CallingHistoryActivity.class, open).setup().get();
        RecyclerView calls = history.findViewById(R.id.bc_flexible_recyclerview);
        // the call's row holds the look the server names for its key (a look keeps the look title)
        UnitsJobsTest.await(() -> shows(calls, title != null ? title : history.getString(R.string.item_look_title)));
        return history;
    }

    @Test
    public void advisorsMenuPreviewEntersACallAsTheAdvisor() throws Exception {
        Activity menu = advisorMenu();
        menu.findViewById(R.id.ba_menu_preview).performClick();
        UnitsJobsTest.await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        MeetingInfo meeting = shadowOf(menu).getNextStartedActivity().getParcelableExtra("MEETING_INFO");
        assertTrue(meeting.isBa);
        assertEquals("Rose", meeting.name);
    }

    @Test
    public void liveCamerasOneToOneLinkOpensTheConsultation() throws Exception {
        consultationServer();
        Activity launcher = UnitsJobsTest.launcher();
        Activity camera = openFrom(launcher, R.id.launcherMakeupCamBtn);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.oneToOneLink).getVisibility()); // the camera's one-to-one panel
        Activity redirect = openFrom(camera, R.id.oneToOneLink);
        // the redirect hands the consultation's link on to the app, whose user page answers it
        Intent link = shadowOf(redirect).getNextStartedActivity();
        assertTrue(redirect.isFinishing());
        assertEquals(VideoConsultationUserActivity.class.getName(),
                redirect.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    /**
     * The call library (a stand-in: calls are not rebuilt) opens a meeting through OpenOneOnOneActivity with the
     * meeting it reads: the call screen opens on it and the opener closes as it is left; without a meeting, the launcher.
     */
    @Test
    public void openOneOnOneOpensTheCallOfTheMeetingItIsSent() {
        MeetingInfo meeting = new MeetingInfo.Builder().brandId("7").setType(0).build();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), OpenOneOnOneActivity.class).putExtra("MEETING_INFO", meeting);
        ActivityController<OpenOneOnOneActivity> opener = Robolectric.buildActivity(OpenOneOnOneActivity.class, open).setup();
        Intent call = shadowOf(opener.get()).getNextStartedActivity();
        assertEquals(VideoConsultationActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("7", ((MeetingInfo) call.getParcelableExtra("MEETING_INFO")).brandId);
        assertTrue(VideoConsultationUtility.isEnabled());
        opener.pause();
        assertTrue(opener.get().isFinishing());
        VideoConsultationUtility.getInstance().release();

        Activity none = Robolectric.buildActivity(OpenOneOnOneActivity.class).setup().get();
        assertEquals(LauncherActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    /** The call library's background screen, with the address it reads: the picture under a dimming layer, or neither without one. */
    @Test
    public void dummyImageViewShowsTheBackgroundItIsSentDimmed() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DummyImageViewActivity.class)
                .putExtra("BACKGROUND_URL", "").putExtra("BACKGROUND_WITH_BLUR_EFFECT", true); // empty: the default avatar
        Activity screen = Robolectric.buildActivity(DummyImageViewActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.background).getVisibility());
        assertEquals(102, ((android.widget.ImageView) screen.findViewById(R.id.blackGlass)).getImageAlpha());

        Activity plain = Robolectric.buildActivity(DummyImageViewActivity.class).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.background).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.blackGlass).getVisibility());
    }

    /** Taps the history's row that shows the text: its Try-it link (of that start) opens the shop camera, which is started. */
    private static void tryIt(Activity history, String text, String linkStart) throws Exception {
        RecyclerView list = history.findViewById(R.id.bc_flexible_recyclerview);
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            ArrayList<View> found = new ArrayList<>();
            UnitsJobsTest.itemView(list, row).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                UnitsJobsTest.clickItem(list, row);
                break;
            }
        }
        Intent link = shadowOf(history).getNextStartedActivity();
        assertTrue(link.getDataString(), link.getDataString().startsWith(linkStart));
        ActivityInfo handler = history.getPackageManager().resolveActivity(link, 0).activityInfo;
        Intent toCamera = DauPromoteChainTest.opened(link.setClassName(handler.packageName, handler.name));
        assertTrue("the shop camera", toCamera.getBooleanExtra("ShopCameraMode", false));
        Robolectric.buildActivity(Class.forName(toCamera.getComponent().getClassName()).asSubclass(Activity.class), toCamera).setup();
    }

    /** Lays the list out and tells whether one of its rows shows the text. */
    private static boolean shows(RecyclerView list, String text) {
        UnitsJobsTest.layOut(list);
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void guestCallingABrandIsStoppedBySignIn() throws Exception {
        consultationServer();
        signIn(null);
        launcherShowing(R.id.one_on_one); // a signed-in user was found old enough on this device
        AccountManager.saveAccount(null, null, false);
        Activity wall = openTile(R.id.one_on_one); // the brand card asks a guest to sign in before it loads its brands
        UnitsJobsTest.await(() -> wall.isFinishing());
        Intent next = shadowOf(wall).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", ((TextView) wall.findViewById(R.id.mainBrandName)).getText().toString());
    }

    /** Signs user 42 in, with the display name (null: none). */
    private static void signIn(String displayName) {
        UserInfo user = new UserInfo();
        user.id = 42L;
        user.displayName = displayName;
        AccountManager.saveAccount("token-42", user, false);
    }

    /** The wall of a single brand with an advisor free, for a guest (found old enough while signed in), its service hours as the server gives them. */
    private static Activity singleBrandWall(AppServer app, String serviceHours) throws Exception {
        String brand = "{\"brandId\": 7, \"brandInfo\": {\"name\": \"Rose\"}, \"availableBaCount\": 1, \"serviceHours\": \"" + serviceHours + "\"}";
        app.putSetting("do/brand/list", UnitsJobsTest.json("{\"brands\": [" + brand + "], \"defaultBrand\": " + brand + ", \"onlineCount\": 1}"));
        signIn(null);
        launcherShowing(R.id.one_on_one);
        AccountManager.saveAccount(null, null, false);
        return openTile(R.id.one_on_one);
    }

    @Test
    public void singleBrandWallInItsServiceHoursTakesAGuestsCallNowToSignIn() throws Exception {
        Activity wall = singleBrandWall(consultationServer(), "Sun-Sat, 00:00-24:00");
        UnitsJobsTest.await(() -> wall.findViewById(R.id.btnCall) != null // the wall's fragment comes with the brand list
                && wall.findViewById(R.id.btnCall).isShown() && wall.findViewById(R.id.btnCall).isEnabled());
        wall.findViewById(R.id.btnCall).performClick();
        assertEquals(BCRegisterActivity.class.getName(), shadowOf(wall).getNextStartedActivity().getComponent().getClassName());
    }

    /** A signed-in user's page shows the rating of the server's stats (three votes or more) in its bottom bar. */
    @Test
    public void userPageShowsASignedInUsersRating() throws Exception {
        signIn(null);
        consultationServer().putSetting("do/user/stats", UnitsJobsTest.json("{\"data\": {\"ratingCount\": 3, \"totalScore\": 13}}"));
        Activity page = openTile(R.id.one_on_one);
        UnitsJobsTest.await(() -> page.findViewById(R.id.ratingScoreArea).getVisibility() == View.VISIBLE);
        assertEquals("4.3", ((TextView) page.findViewById(R.id.userRate)).getText().toString());
    }

    /** The two-brand wall, loaded again as the user comes back to it, takes a server list of one brand on its main card. */
    @Test
    public void twoBrandWallTakesAListOfOneBrandOnItsNextLoad() throws Exception {
        signIn(null);
        AppServer app = consultationServer();
        Activity launcher = launcherShowing(R.id.one_on_one);
        launcher.findViewById(R.id.one_on_one).performClick();
        UnitsJobsTest.await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        ActivityController<? extends Activity> page = Robolectric.buildActivity(
                Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
        Activity wall = page.get();
        UnitsJobsTest.await(() -> wall.findViewById(R.id.secondaryBrandName) != null
                && "Lily".contentEquals(((TextView) wall.findViewById(R.id.secondaryBrandName)).getText()));
        app.putSetting("do/brand/list", UnitsJobsTest.json("{\"brands\": [" + brand(9, "Iris") + "], \"defaultBrand\": " + brand(7, "Rose") + ", \"onlineCount\": 1}"));
        page.pause().resume();
        UnitsJobsTest.await(() -> "Iris".contentEquals(((TextView) wall.findViewById(R.id.mainBrandName)).getText()));
    }

    @Test
    public void brandWallListsTheServersBrandsAndTheCallTriesOnTheMeetingsProducts() throws Exception {
        signIn("Ann");
        AppServer app = consultationServer();
        PlainPanelsTest.serveSku(app, "lipstick", "LIP_STICK"); // the app downloads it at its start
        app.putSetting("do/brand/products", UnitsJobsTest.json("{\"products\": ["
                + "{\"skuGuid\": \"lipstick\", \"skuItemGuid\": \"lipstick-item\", \"skuType\": \"lipstick\", \"productName\": \"Rose Red\"}, "
                + "{\"skuItemGuid\": \"blush-1\", \"skuType\": \"blush\", \"productName\": \"Peach\"}], "
                + "\"looks\": [{\"lookGuid\": \"look-1\", \"isAbleToAddToCart\": true}]}"));
        Activity wall = openTile(R.id.one_on_one);
        UnitsJobsTest.await(() -> wall.findViewById(R.id.secondaryBrandName) != null
                && "Lily".contentEquals(((TextView) wall.findViewById(R.id.secondaryBrandName)).getText()));
        assertEquals("Rose", ((TextView) wall.findViewById(R.id.mainBrandName)).getText().toString());
        // the balance opens the page the server names in the web viewer
        app.putSetting("do/user/balancePage", UnitsJobsTest.json("{\"data\": \"" + app.url() + "/balance\"}"));
        wall.findViewById(R.id.balanceArea).performClick();
        UnitsJobsTest.await(() -> shadowOf(wall).peekNextStartedActivity() != null);
        assertEquals(app.url() + "/balance", shadowOf(wall).getNextStartedActivity().getStringExtra("RedirectUrl"));
        UnitsJobsTest.await(() -> !SkuManager2.getInstance().getItemName("lipstick", "lipstick-item", true).isEmpty()); // downloaded
        wall.findViewById(R.id.btnBrandCallSecondary).performClick();
        UnitsJobsTest.await(() -> wall.isFinishing());
        Intent call = shadowOf(wall).getNextStartedActivity();
        assertEquals("welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.VideoConsultationActivity",
                call.getComponent().getClassName());
        MeetingInfo meeting = call.getParcelableExtra("MEETING_INFO");
        assertEquals("call-1", meeting.callId);
        assertEquals("8", meeting.brandId);
        // the call screen opens on the meeting and stays (a consultation is under way)
        ActivityController<VideoConsultationActivity> opened = Robolectric.buildActivity(VideoConsultationActivity.class, call).setup();
        VideoConsultationActivity screen = opened.get();
        assertFalse(screen.isFinishing());
        assertNotNull(screen.findViewById(R.id.brand_logo));
        // the call's UI queries the meeting's products and then tells the caller the call is a preview
        UnitsJobsTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ArrayList<View> message = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(message,
                screen.getString(R.string.enter_preview_mode_message), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, message.size());
        // the meeting's products are the call's: the camera's category strip lists their two categories
        RecyclerView categories = screen.findViewById(R.id.categoryRecyclerView);
        assertEquals(2, categories.getAdapter().getItemCount());
        // the lipstick's colour, tried on, reaches the engine
        ShadowDialog.getLatestDialog().dismiss();
        UnitsJobsTest.clickItem(categories, 0); // lipstick, the first of the two
        UnitsJobsTest.layOut(screen);
        Fragment panel = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        RecyclerView palettes = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        UnitsJobsTest.itemView(palettes, palettes.getAdapter().getItemCount() - 1).performClick();
        UnitsJobsTest.await(() -> !LiveLookManager.getInstance().getColors(BeautyMode.LIP_STICK).isEmpty());
        assertEquals(0xFFD02040, LiveLookManager.getInstance().getColor(BeautyMode.LIP_STICK).getColor());
        // back, handed on to the call's UI, leaves the call for the launcher; closing the screen ends the consultation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the busy indicator's click guard has passed
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        opened.pause().stop().destroy();
        assertFalse(VideoConsultationUtility.isEnabled());
    }

    /** The call's product query fails (the server has no answer for the meeting yet): the error's Ok asks again, and the meeting's products come. */
    @Test
    public void callsFailedProductQueryIsAskedAgainFromItsError() throws Exception {
        signIn(null);
        AppServer app = consultationServer();
        Activity wall = openTile(R.id.one_on_one);
        UnitsJobsTest.await(() -> wall.findViewById(R.id.secondaryBrandName) != null
                && "Lily".contentEquals(((TextView) wall.findViewById(R.id.secondaryBrandName)).getText()));
        wall.findViewById(R.id.btnBrandCallSecondary).performClick();
        UnitsJobsTest.await(() -> wall.isFinishing());
        ActivityController<VideoConsultationActivity> opened = Robolectric.buildActivity(VideoConsultationActivity.class,
                shadowOf(wall).getNextStartedActivity()).setup();
        VideoConsultationActivity screen = opened.get();
        // the error comes under the preview notice
        android.app.Dialog[] error = new android.app.Dialog[1];
        UnitsJobsTest.await(() -> {
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                View message = dialog.findViewById(android.R.id.message);
                if (message instanceof TextView && ((TextView) message).getText().toString().startsWith(screen.getString(R.string.more_error))) {
                    error[0] = dialog;
                }
            }
            return error[0] != null && error[0].isShowing();
        });
        app.putSetting("do/brand/products", UnitsJobsTest.json("{\"products\": ["
                + "{\"skuItemGuid\": \"lipstick-item\", \"skuType\": \"lipstick\", \"productName\": \"Rose Red\"}, "
                + "{\"skuItemGuid\": \"blush-1\", \"skuType\": \"blush\", \"productName\": \"Peach\"}]}"));
        error[0].findViewById(android.R.id.button1).performClick();
        RecyclerView categories = screen.findViewById(R.id.categoryRecyclerView);
        UnitsJobsTest.await(() -> categories.getAdapter().getItemCount() == 2);
        opened.pause().stop().destroy(); // the consultation ends with its screen
    }
}
