package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import appserver.AppServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ExclusiveModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau.DauPromoteChainTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau.DauPromoteUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.AiBaPostActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.AiCamActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.BarcodeCamActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraLiveAudienceActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraPostActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.DataProcessingActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.DeepLinkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.GpuBenchmarkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LivePreviewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SplashActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.BlushPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.CameraLipstickPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LivePanelsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LivePreviewWebViewFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;

/**
 * The screens that open the live camera on what they were given, each started by the intent its
 * caller (a link, another app, the community library) sends: the barcode cam, exclusive mode, the AI cam, the live
 * stream, post and live preview screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are drawn and read for real
// The plain camera's sandbox (PlainPanelsTest's): the category control keeps the first camera's consultation mode.
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel")
public class CameraEntriesTest {
    private AppServer server;

    @Before
    public void serve() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null); // the plain camera: no consultation (quick launch) mode
        LiveLookManager.getInstance().clear(); // the sandbox's earlier tests left their looks and colours on: a new process has none
        server = AppStartTest.serveApp();
    }

    @After
    public void stopServing() {
        System.clearProperty("camera.picture");
        ExclusiveModeUnit.reset(); // the app's session ends (SessionMonitor): barcode or exclusive mode with it
        AppStartTest.stopServing(server);
    }

    /** The barcode cam reads the barcode the camera sees and opens the live camera on its SKU; an unknown barcode is said to be so. */
    @Test
    public void barcodeInThePictureOpensItsSku() throws Exception {
        PlainPanelsTest.serveSku(server, "lipstick", "LIP_STICK");
        server.put("barcodes", "4711234567890", JsonParser.parseString(
                "{\"barcode\":\"4711234567890\",\"skuGUID\":\"lipstick\",\"skuItemGUID\":\"lipstick-item\",\"type\":\"lipstick\"}").getAsJsonObject());
        PlainPanelsTest.startAndDownload("lipstick");
        Activity scanner = Robolectric.buildActivity(BarcodeCamActivity.class).setup().get();

        see("4711234567890");
        scanner.findViewById(R.id.barcode_scan_button).performClick();
        UnitsJobsTest.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(CameraActivity.class, opened).setup();
        LiveLookManager engine = LiveLookManager.getInstance();
        UnitsJobsTest.await(() -> !engine.getColors(BeautyMode.LIP_STICK).isEmpty());
        assertEquals(0xFFD02040, engine.getColor(BeautyMode.LIP_STICK).getColor());

        see("4719999999999");
        scanner.findViewById(R.id.barcode_scan_button).performClick();
        UnitsJobsTest.await(() -> scanner.getString(R.string.barcode_not_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Exclusive mode: the screen an exclusive id is sent to downloads the SKUs the server lists for it. */
    @Test
    public void exclusiveIdDownloadsItsSkus() throws Exception {
        PlainPanelsTest.serveSku(server, "blush", "BLUSH");
        JsonObject config = JsonParser.parseString("{\"actionURL\":\"\",\"backURL\":\"\",\"itemList\":[{\"type\":\"sku\",\"guid\":\"blush\"}]}").getAsJsonObject();
        server.put("exclusives", "spring", config);
        Activity screen = Robolectric.buildActivity(DataProcessingActivity.class, new Intent().putExtra("EXCLUSIVE_MODE_ID", "spring")).setup().get();
        UnitsJobsTest.await(screen::isFinishing);
        assertTrue(ExclusiveModeUnit.getExclusiveSkuGuids().contains("blush"));
        assertTrue(!SkuManager2.getInstance().getItemName("blush", "blush-item", true).isEmpty());
    }

    /** The AI cam uploads the poster the camera sees; the server knows it, and the live camera opens with the poster's look on. */
    @Test
    public void posterAppliesItsLook() throws Exception {
        LivePanelsTest.installTemplate("<look guid=\"poster-look\" name=\"Rose\"><effect feature=\"LIP_STICK\" palette=\"lip-1\" intensity=\"60\"/></look>"
                + "<palette guid=\"lip-1\" feature=\"LIP_STICK\" color=\"D02040\"/>");
        server.put("posters", "spring", JsonParser.parseString("{\"color\":\"2040D0\",\"look_guid\":\"poster-look\"}").getAsJsonObject());
        PlainPanelsTest.startAndDownload(null); // the app starts: its init names the AI domain
        Bitmap poster = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        poster.eraseColor(0xFF2040D0);
        see(poster);
        Activity aiCam = Robolectric.buildActivity(AiCamActivity.class).setup().get();
        aiCam.findViewById(R.id.ai_cam_shot_button).performClick();
        UnitsJobsTest.await(() -> shadowOf(aiCam).peekNextStartedActivity() != null);
        Intent opened = shadowOf(aiCam).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(CameraActivity.class, opened).setup();
        LiveLookManager engine = LiveLookManager.getInstance();
        UnitsJobsTest.await(() -> "poster-look".equals(engine.getLookGuid()));
        assertEquals("lip-1", engine.getPaletteGuid(BeautyMode.LIP_STICK));
    }

    /**
     * The live stream and post screens (the community library starts them) and the live preview open with the camera
     * running under them; the AI beauty advisor's post opens without the post's bottom bar.
     */
    @Test
    public void liveStreamPostAndPreviewScreensOpenWithTheCameraRunning() throws Exception {
        PlainPanelsTest.startAndDownload(null); // the app has started: the camera screens need it ready
        Activity activity = null;
        for (Class<? extends Activity> screen : Arrays.asList(CameraLiveAudienceActivity.class, CameraPostActivity.class, LivePreviewActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            activity = controller.get();
            ShadowActivity.IntentForResult benchmark = shadowOf(activity).getNextStartedActivityForResult();
            if (benchmark != null) { // the first camera run rates the device first, then the camera comes back to the front
                Activity rating = Robolectric.buildActivity(GpuBenchmarkActivity.class, benchmark.intent).setup().get();
                controller.pause();
                shadowOf(activity).receiveResult(benchmark.intent, shadowOf(rating).getResultCode(), null);
                controller.resume();
            }
            ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) activity.findViewById(R.id.cameraGLSurfaceView)).getFakeSurfaceHolder();
            CameraCtrl camera = null;
            for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
                if (callback instanceof CameraCtrl) {
                    camera = (CameraCtrl) callback;
                    camera.surfaceCreated(surface); // the window gives the preview its surface
                }
            }
            assertTrue(screen.getSimpleName() + " runs its camera", camera != null && camera.isCameraReady());
        }
        assertTrue(((LivePreviewActivity) activity).getSupportFragmentManager().findFragmentById(R.id.livePreviewWebViewFragment)
                instanceof LivePreviewWebViewFragment);
        Activity aiBaPost = Robolectric.buildActivity(AiBaPostActivity.class).setup().get();
        assertFalse(aiBaPost.findViewById(R.id.general_bottom_bar).isShown());
    }

    /**
     * A camera link and a promotion's tap, each opened with the app not running, go through the splash and reach the camera
     * with the panel they name. Robolectric keeps the sandbox's statics between tests: a new process has no splash run yet.
     */
    @Test
    public void coldLinkAndPromotionReachTheCameraWithItsPanel() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://makeupcam/blush")).setClassName(RuntimeEnvironment.getApplication(), DeepLinkActivity.class.getName());
        Intent promotion = DauPromoteChainTest.tapOf(DauPromoteUnit.Notification.B);
        for (Object[] tap : new Object[][] {{link, BlushPanel.class}, {promotion, CameraLipstickPanel.class}}) {
            ReflectionHelpers.setStaticField(SplashActivity.class, "splashDone", false);
            Activity camera = AppStartTest.start(DauPromoteChainTest.opened((Intent) tap[0]));
            assertEquals(CameraActivity.class, camera.getClass());
            UnitsJobsTest.layOut(camera);
            assertEquals(tap[1], ((CameraActivity) camera).getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer).getClass());
        }
    }

    /** The camera sees a picture of this barcode (Code 128). */
    private static void see(String barcode) throws Exception {
        BitMatrix bars = new MultiFormatWriter().encode(barcode, BarcodeFormat.CODE_128, 400, 100);
        Bitmap picture = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < bars.getWidth(); x++) {
            for (int y = 0; y < bars.getHeight(); y++) {
                picture.setPixel(x, y, bars.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        see(picture);
    }

    /** The camera sees this picture. */
    private static void see(Bitmap picture) throws Exception {
        File file = File.createTempFile("seen", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out); // a camera shot
        }
        System.setProperty("camera.picture", file.getAbsolutePath());
    }
}
