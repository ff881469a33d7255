package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import appserver.AppServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl.LiveCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyeShadowPanel2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.LipOneBrandPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.EditPanelsTest;

/** The kiosk's panels in accessibility mode (the brand's launch setting "accessibilityMode": true), one SKU brand downloaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A sandbox of its own: the category control keeps the consultation mode of the first camera it saw.
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera")
public class AccessibilityPanelsTest {

    /** Lipstick lists the product's colour after None, a 64dp cell; a tap puts it on. */
    @Test
    public void accessibleKioskLipstickPutsTheTappedPaletteOn() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            FragmentActivity camera = openAccessibleKiosk(server, "lipstick", "LIP_STICK");
            RecyclerView palettes = pickProduct(camera, LiveCategory.LIP_COLOR, LipOneBrandPanel.class);
            assertEquals(2, palettes.getAdapter().getItemCount());
            assertEquals(camera.getResources().getDisplayMetrics().density * 64, UnitsJobsTest.itemView(palettes, 1).getLayoutParams().width, 1);
            assertTapPutsOn(palettes, 1, BeautyMode.LIP_STICK);
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** Eye shadow lists None, the palette's header and its row of colours; a tap on the row puts the palette on. */
    @Test
    public void accessibleKioskEyeShadowPutsTheTappedPaletteOn() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            FragmentActivity camera = openAccessibleKiosk(server, "eye_shadow", "EYE_SHADOW");
            RecyclerView palettes = pickProduct(camera, LiveCategory.EYE_SHADOW, EyeShadowPanel2.class);
            assertEquals(3, palettes.getAdapter().getItemCount());
            assertTapPutsOn(palettes, 2, BeautyMode.EYE_SHADOW);
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /**
     * Keeps one SKU of the type on the server (item and palette TYPE-item, colour D02040), starts the app, waits for its
     * download and runs the plain camera; then the brand's launch setting with accessibility mode comes in, as the
     * server's init reply gives it, and the kiosk camera opens.
     */
    private static FragmentActivity openAccessibleKiosk(AppServer server, String type, String feature) throws Exception {
        EditPanelsTest.serveSku(server, "Brand", type, type, feature, type + "-item", type + "-item", "D02040");
        PlainPanelsTest.startAndDownload(null);
        EditPanelsTest.awaitDownload(server, type, type + "-item");
        LivePanelsTest.openCamera().finish(); // the plain camera first
        JsonObject brand = JsonParser.parseString("{\"brandId\":\"brand-a\",\"accessibilityMode\":true}").getAsJsonObject();
        JsonObject init = new JsonObject();
        init.add("launchSetting", brand);
        server.putSetting("init", init);
        QuickLaunchPreferenceHelper.setLaunchSetting(brand); // the init reply
        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(System.currentTimeMillis() + 600_000L);
        assertTrue(ConsultationModeUnit.isAutoEnabled());
        LiveLookManager.getInstance().clear(); // the sandbox's earlier test left its look on: a new process has none
        return LivePanelsTest.openCamera();
    }

    /** Opens the category's panel (of that class) and picks the brand's product: its palettes list, returned. */
    private static RecyclerView pickProduct(FragmentActivity camera, LiveCategory category, Class<?> panelClass) throws Exception {
        Fragment panel = LivePanelsTest.tapCategory(camera, category);
        assertTrue(String.valueOf(panel), panelClass.isInstance(panel));
        return OneBrandPanelsTest.pickProduct(camera, panel, 0);
    }

    private static void assertTapPutsOn(RecyclerView palettes, int position, BeautyMode mode) throws Exception {
        LiveLookManager engine = LiveLookManager.getInstance();
        assertTrue("the panel opens with nothing on", !engine.isEnabled(mode));
        UnitsJobsTest.itemView(palettes, position).performClick();
        UnitsJobsTest.await(() -> !engine.getColors(mode).isEmpty());
        assertEquals(0xFFD02040, engine.getColor(mode).getColor());
    }
}
