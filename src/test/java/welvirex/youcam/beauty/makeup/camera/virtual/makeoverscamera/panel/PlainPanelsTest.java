package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.SurfaceView;
import android.widget.TextView;

import appserver.AppServer;
import com.pf.ymk.model.BeautyMode;

import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.MakeupState;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau.DauPromoteChainTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraJobTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl.LiveCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;

/** The plain (not consultation) camera's SKU panels, opened from the camera the launcher's tile starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A sandbox of its own: the category control keeps the consultation mode of the first camera it saw.
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel")
public class PlainPanelsTest {

    @Before
    public void freshCamera() {
        LiveLookManager.getInstance().clear(); // the sandbox's earlier tests left their looks and colours on: a new process has none
    }

    /**
     * A camera link (ymk://makeupcam/TYPE?SkuGuid=..&SkuItemGuid=.., as exclusive mode builds one), opened from a web page,
     * opens the camera on the link's SKU, its colour on the face.
     */
    @Test
    public void tryItLinkOpensTheCameraWithItsSkuColour() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            serveSku(server, "lipstick", "LIP_STICK");
            Activity launcher = startAndDownload("lipstick");
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://makeupcam/lipstick?SkuGuid=lipstick&SkuItemGuid=lipstick-item"));
            ResolveInfo handler = launcher.getPackageManager().resolveActivity(link, 0);
            Intent toCamera = DauPromoteChainTest.opened(link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name));
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
            UnitsJobsTest.layOut(camera);
            assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof CameraLipstickPanel);
            LiveLookManager engine = LiveLookManager.getInstance();
            UnitsJobsTest.await(() -> !engine.getColors(BeautyMode.LIP_STICK).isEmpty());
            assertEquals(0xFFD02040, engine.getColor(BeautyMode.LIP_STICK).getColor());
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** The hair cam (as the share page goes back to it: the camera in hair cam mode) opens on its hair panel. */
    @Test
    public void hairCamOpensOnTheHairPanel() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            serveSku(server, "hair_dye", "HAIR_DYE");
            Activity launcher = startAndDownload("hair_dye"); // the app's start is over (its downloads done)
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                    new Intent(launcher, CameraActivity.class).putExtra("HairCamMode", true)).setup().get();
            UnitsJobsTest.layOut(camera);
            assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof HairCategoryPanel);
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** With no contour SKU, the contour panel shows the built-in two-colour palettes (contour and highlight, numbered). */
    @Test
    @Config(instrumentedPackages = {"welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel", "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku"})
    public void contourPanelShowsTheBuiltInPalettes() throws Exception { // a sandbox of its own: no other test's contour SKU known
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            LivePanelsTest.installTemplate("<palette guid=\"contour-1\" feature=\"FACE_CONTOUR\" color=\"806040,F0E0D0\"/>");
            FragmentActivity camera = LivePanelsTest.openCamera();
            LiveCameraJobTest.click(camera, R.id.categoryRecyclerView, camera.getString(R.string.bottomToolBarTab_MAKEUP).toUpperCase());
            LiveCameraJobTest.click(camera, R.id.cameraPanelContainer, camera.getString(LiveCategory.CONTOUR.getTextId()));
            Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
            RecyclerView palettes = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
            View row = UnitsJobsTest.itemView(palettes, palettes.getAdapter().getItemCount() - 1);
            assertTrue(row.findViewById(R.id.colorChooser1).isShown() && row.findViewById(R.id.colorChooser2).isShown());
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** The EFFECTS tab lists the colour effects; the tapped one is what the camera draws with. */
    @Test
    public void effectsTabAppliesTheTappedEffect() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        FragmentActivity camera = LivePanelsTest.openCamera();
        LiveCameraJobTest.click(camera, R.id.categoryRecyclerView, camera.getString(R.string.bottomToolBarTab_EFFECTS).toUpperCase());
        Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof EffectsPanel);
        RecyclerView effects = (RecyclerView) panel.getView();
        int last = effects.getAdapter().getItemCount() - 1;
        effects.scrollToPosition(last);
        UnitsJobsTest.itemView(effects, last).performClick();
        String effect = ((ColorEffectAdapter) effects.getAdapter()).getItem(last).getEffectCode();
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) camera.findViewById(R.id.cameraGLSurfaceView)).getFakeSurfaceHolder().getCallbacks()) {
            if (callback instanceof CameraCtrl) {
                assertEquals(effect, ((CameraCtrl) callback).getCameraController().getMakeupCtrl().getColorEffect());
                return;
            }
        }
        throw new AssertionError("no camera");
    }

    @Test
    public void plainLipstickPanelAppliesTheDownloadedSkuColour() throws Exception {
        tapSkuColour(LiveCategory.LIP_COLOR, "lipstick", BeautyMode.LIP_STICK, CameraLipstickPanel.class, engine -> {
            // Tapping the colour applies the palette the import tied to the SKU item's pattern.
            assertEquals("lipstick-colour", engine.getPaletteGuid(BeautyMode.LIP_STICK));
            assertEquals(0xFFD02040, engine.getColor(BeautyMode.LIP_STICK).getColor());
        });
    }

    @Test
    public void plainBlushPanelAppliesTheDownloadedSkuColour() throws Exception {
        tapSkuColour(LiveCategory.BLUSH, "blush", BeautyMode.BLUSH, BlushPanel.class, engine -> {
            assertEquals("blush-colour", engine.getPaletteGuid(BeautyMode.BLUSH));
            assertEquals(0xFFD02040, engine.getColor(BeautyMode.BLUSH).getColor());
        });
    }

    @Test
    public void plainEyelinerPanelAppliesTheDownloadedSkuColour() throws Exception {
        tapSkuColour(LiveCategory.EYE_LINER, "eye_line", BeautyMode.EYE_LINES, EyeLinerPanel.class, engine -> {
            assertEquals("eye_line-colour", engine.getPaletteGuid(BeautyMode.EYE_LINES));
            assertEquals(0xFFD02040, engine.getColor(BeautyMode.EYE_LINES).getColor());
        });
    }

    @Test
    public void plainEyeShadowPanelAppliesTheDownloadedSkuColour() throws Exception {
        tapSkuColour(LiveCategory.EYE_SHADOW, "eye_shadow", BeautyMode.EYE_SHADOW, EyeShadowPanel2.class, engine -> {
            assertEquals("eye_shadow-colour", engine.getPaletteGuid(BeautyMode.EYE_SHADOW));
            assertEquals(0xFFD02040, engine.getColor(BeautyMode.EYE_SHADOW).getColor());
        });
    }

    @Test
    public void plainEyebrowPanelAppliesTheDownloadedSkuColour() throws Exception {
        tapSkuColour(LiveCategory.EYE_BROW, "eye_brow", BeautyMode.EYE_BROW, LiveEyebrowPanel.class, engine -> {
            assertEquals(0xFFD02040, engine.getColor(BeautyMode.EYE_BROW).getColor());
            assertTrue("the colour shows", engine.getColor(BeautyMode.EYE_BROW).getAlpha() > 0);
        });
    }

    @Test
    public void plainEyeColourPanelAppliesTheDownloadedSkuColour() throws Exception {
        // A SKU of two items (lenses): its colours are listed, and the last one tapped.
        RecyclerView palettes = tapSkuColour(LiveCategory.EYE_CONTACT, "eye_contact", BeautyMode.EYE_CONTACT, EyeColorPanel2.class, engine -> {
            assertEquals(0xFF2040D0, engine.getColor(BeautyMode.EYE_CONTACT).getColor());
        });
        // A colour tapped after None (which empties the lens list) is put on again.
        UnitsJobsTest.itemView(palettes, 1).performClick();
        LiveLookManager engine = LiveLookManager.getInstance();
        UnitsJobsTest.await(() -> engine.isEnabled(BeautyMode.EYE_CONTACT));
        assertEquals(0xFFD02040, engine.getColor(BeautyMode.EYE_CONTACT).getColor());
    }

    /** A tap on the eye shadow's pattern row before a palette is picked puts the pattern on with the first palette. */
    @Test
    public void plainEyeShadowPatternTappedFirstApplies() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            serveSku(server, "eye_shadow", "EYE_SHADOW");
            RecyclerView palettes = openPalettes(LiveCategory.EYE_SHADOW, "eye_shadow", EyeShadowPanel2.class);
            RecyclerView patterns = palettes.getRootView().findViewById(R.id.livePanelSubMenuRecyclerView);
            UnitsJobsTest.itemView(patterns, 0).performClick();
            LiveLookManager engine = LiveLookManager.getInstance();
            UnitsJobsTest.await(() -> engine.isEnabled(BeautyMode.EYE_SHADOW));
            assertEquals("eye_shadow-colour", engine.getPaletteGuid(BeautyMode.EYE_SHADOW));
            assertEquals(0xFFD02040, engine.getColor(BeautyMode.EYE_SHADOW).getColor());
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** The pattern row names the SKU's pattern as the panel opens (its tiles were blank until a colour was tapped). */
    @Test
    public void patternTilesShowTheirNamesOnOpen() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            serveSku(server, "blush", "BLUSH");
            RecyclerView palettes = openPalettes(LiveCategory.BLUSH, "blush", BlushPanel.class);
            RecyclerView patterns = palettes.getRootView().findViewById(R.id.livePanelSubMenuRecyclerView);
            assertEquals("Ruby", ((TextView) UnitsJobsTest.itemView(patterns, 0).findViewById(R.id.pattern_item_name)).getText().toString());
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    @Test
    public void builtinEyeShadowPutsATappedPaletteOn() throws Exception {
        tapBuiltinPalette(LiveCategory.EYE_SHADOW, "eye_shadow", BeautyMode.EYE_SHADOW, EyeShadowPanel2.class);
    }

    @Test
    public void builtinEyelinerPutsATappedPaletteOn() throws Exception {
        tapBuiltinPalette(LiveCategory.EYE_LINER, "eye_line", BeautyMode.EYE_LINES, EyeLinerPanel.class);
    }

    /**
     * With one downloaded SKU of the type, the panel's brand menu's "Built-in style" lists the feature's palettes (the
     * SKU's among them): the last one tapped is put on, with a pattern.
     */
    private static void tapBuiltinPalette(LiveCategory category, String skuType, BeautyMode mode, Class<?> panelClass) throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            serveSku(server, skuType, mode.name());
            RecyclerView palettes = openPalettes(category, skuType, panelClass);
            pickBuiltinStyle(palettes.getRootView());
            ShadowLooper.idleMainLooper();
            UnitsJobsTest.itemView(palettes, palettes.getAdapter().getItemCount() - 1).performClick();
            LiveLookManager engine = LiveLookManager.getInstance();
            UnitsJobsTest.await(() -> engine.isEnabled(mode));
            assertEquals(skuType + "-colour", engine.getPaletteGuid(mode));
            assertEquals(skuType + "-item", engine.getPatternGuid(mode));
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** Opens the brand menu with the brand button and picks its "Built-in style" (the edit panels' menu too). */
    public static void pickBuiltinStyle(View screen) throws InterruptedException {
        screen.findViewById(R.id.toolView).performClick();
        pickVendor(screen, "Built-in style");
    }

    /** Picks the open brand menu's entry of this name. */
    public static void pickVendor(View screen, String name) throws InterruptedException {
        RecyclerView vendors = screen.findViewById(R.id.skuVendorMenu);
        int vendor = 0;
        while (!name.contentEquals(((TextView) UnitsJobsTest.itemView(vendors, vendor).findViewById(R.id.sku_vendor_name)).getText())) vendor++;
        UnitsJobsTest.itemView(vendors, vendor).performClick();
    }

    @Test
    public void plainEyelashesPanelAppliesTheDownloadedSkuColour() throws Exception {
        tapSkuColour(LiveCategory.EYELASHES, "eye_lash", BeautyMode.EYE_LASHES, EyelashesPanel.class, engine -> {
            assertEquals(0xFFD02040, engine.getColor(BeautyMode.EYE_LASHES).getColor());
        });
    }

    @Test
    public void plainContourPanelAppliesTheDownloadedSkuColour() throws Exception {
        tapSkuColour(LiveCategory.CONTOUR, "face_contour_pattern", BeautyMode.FACE_CONTOUR, FaceContourCameraPanel.class, engine -> {
            // The contour keeps its colour in the engine's makeup state: the contour region of the SKU's palette.
            MakeupState.MakeupRegion contour = ((MakeupState) engine.getMakeupState(BeautyMode.FACE_CONTOUR)).getContourRegion();
            assertEquals("face_contour_pattern-colour", contour.getPaletteGuid());
            assertEquals(0xFFD02040, contour.getColors().get(0).getColor());
        });
    }

    /**
     * Serves one SKU of the type, starts the app (which downloads it), opens the plain camera's panel of
     * the category from the makeup tab, and taps the SKU's colour; checks the engine once it holds colours,
     * then taps the none item, which takes the effect off; gives the colour list.
     */
    private static RecyclerView tapSkuColour(LiveCategory category, String skuType, BeautyMode mode, Class<?> panelClass,
                                     Consumer<LiveLookManager> applied) throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null); // the plain camera: no consultation mode
        AppServer server = AppStartTest.serveApp();
        try {
            JsonObject sku = mode == BeautyMode.EYE_CONTACT ? serveSku(server, skuType, mode.name(), "2040D0") : serveSku(server, skuType, mode.name());
            if (mode == BeautyMode.FACE_CONTOUR) sku.addProperty("subType", "contour"); // the contour panel lists contour SKUs alone
            RecyclerView palettes = openPalettes(category, skuType, panelClass);
            // The brand (SKU) panel started on the downloaded SKU: its one colour, after the none item where the list has one
            // (and the contour's series item, the eye shadow's palette header).
            int colour = palettes.getAdapter().getItemCount() - 1;
            assertTrue(colour == 0 || colour == 1 || (mode == BeautyMode.FACE_CONTOUR || mode == BeautyMode.EYE_SHADOW || mode == BeautyMode.EYE_CONTACT) && colour == 2);
            LiveLookManager engine = LiveLookManager.getInstance();
            assertTrue("the panel opens with nothing on", !engine.isEnabled(mode));
            palettes.findViewHolderForAdapterPosition(colour).itemView.performClick();
            UnitsJobsTest.await(() -> mode == BeautyMode.FACE_CONTOUR ? engine.getMakeupState(mode) != null : !engine.getColors(mode).isEmpty());
            applied.accept(engine);
            // The none item: the first of the colours, or of the eyebrow's shapes.
            RecyclerView noneList = mode == BeautyMode.EYE_BROW ? palettes.getRootView().findViewById(R.id.livePanelSubMenuRecyclerView) : palettes;
            noneList.scrollToPosition(0);
            UnitsJobsTest.itemView(noneList, 0).performClick();
            UnitsJobsTest.await(() -> !engine.isEnabled(mode));
            return palettes;
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** Starts the app (which downloads the served SKUs), opens the plain camera's panel of the category from the makeup tab, and gives its colour list. */
    private static RecyclerView openPalettes(LiveCategory category, String skuType, Class<?> panelClass) throws Exception {
        startAndDownload(skuType);
        FragmentActivity camera = LivePanelsTest.openCamera(); // the camera reads the SKUs the app downloaded

        LiveCameraJobTest.click(camera, R.id.categoryRecyclerView, camera.getString(R.string.bottomToolBarTab_MAKEUP).toUpperCase());
        LiveCameraJobTest.click(camera, R.id.cameraPanelContainer, camera.getString(category.getTextId()));
        Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panelClass.isInstance(panel));
        ShadowLooper.idleMainLooper();
        UnitsJobsTest.layOut(camera);
        // The eye colour panel lists its SKU's palettes in the sub menu.
        RecyclerView palettes = panel.getView().findViewById(panel instanceof EyeColorPanel2 ? R.id.livePanelSubMenuRecyclerView : R.id.livePanelMainMenuRecyclerView);
        return palettes;
    }

    /** Starts the app with the camera's permissions granted and waits until it downloaded the served SKU of this type (if one is given). */
    public static Activity startAndDownload(String skuType) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Activity launcher = AppStartTest.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // An earlier test's SKU download (its server stopped) ends first: a new process has none, and the start's check skips its own while one runs.
        assertTrue(SkuManager2.getInstance().awaitGenericSku().blockingAwait(30, TimeUnit.SECONDS));
        // Nor does it know a SKU before its start's download: one an earlier test left in memory would end the wait below while that download runs on.
        ReflectionHelpers.callInstanceMethod(SkuManager2.getInstance(), "resetMemoryCache");
        launcher.onWindowFocusChanged(true);
        UnitsJobsTest.await(() -> skuType == null || !SkuManager2.getInstance().getItemName(skuType, skuType + "-item", true).isEmpty());
        return launcher;
    }

    /**
     * Keeps one downloadable SKU of this type on the server (guid: the type, brand "Brand"): item TYPE-item of the feature,
     * its palette TYPE-colour (colour D02040; with more colours given, items TYPE-item2.. with palettes TYPE-colour2..); gives the SKU.
     */
    public static JsonObject serveSku(AppServer server, String type, String feature, String... moreColours) throws Exception {
        JsonObject sku = new JsonObject();
        sku.addProperty("skuGUID", type);
        sku.addProperty("type", type);
        sku.addProperty("vendor", "Brand");
        sku.addProperty("lastModified", 5);
        sku.addProperty("endDate", 4102444800000L);
        StringBuilder items = new StringBuilder();
        StringBuilder template = new StringBuilder("<template>");
        for (int i = 0; i <= moreColours.length; i++) {
            String suffix = i == 0 ? "" : String.valueOf(i + 1);
            items.append(i == 0 ? "" : ",").append("{\"itemGUID\":\"").append(type).append("-item").append(suffix).append("\",\"name\":\"Ruby\"}");
            template.append("<pattern guid=\"").append(type).append("-item").append(suffix).append("\" feature=\"").append(feature).append("\" sku_guid=\"").append(type).append("\">")
                    .append("FACE_CONTOUR".equals(feature) ? "<pattern_mask><mask src=\"mask.png\" position=\"contour\"/></pattern_mask>" : "") // a contour pattern paints the contour
                    .append("<palettes><palette_guid>").append(type).append("-colour").append(suffix).append("</palette_guid></palettes></pattern>")
                    .append("<palette guid=\"").append(type).append("-colour").append(suffix).append("\" feature=\"").append(feature).append("\" sku_guid=\"").append(type)
                    .append("\" color=\"").append(i == 0 ? "D02040" : moreColours[i - 1]).append("\"/>");
        }
        sku.add("items", JsonParser.parseString("[" + items + "]"));
        serveZip(server, sku, "contentZipUrl", "contentZipMd5", "makeup_template.xml", template.append("</template>").toString());
        serveZip(server, sku, "imageZipUrl", "imageZipMd5", "thumb.png", "png");
        serveZip(server, sku, "dfpUrl", "dfpZipMd5", "dfp.txt", "none");
        server.put("skus", sku);
        return sku;
    }

    /** Keeps a zip of one file on the server and names its url and MD5 in the SKU. */
    public static void serveZip(AppServer server, JsonObject sku, String urlKey, String md5Key, String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        sku.addProperty(urlKey, server.putFile(bytes.toByteArray()));
        sku.addProperty(md5Key, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes.toByteArray()))));
    }

}
