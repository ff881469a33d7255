package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import appserver.AppServer;

import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl.LiveCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.ContourPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyeBrowOneBrandPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyeColorPanel2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyeShadowPanel2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyelashesPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.LipOneBrandPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.MascaraOneBrandPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.OneBrandHairDyePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.EditPanelsTest;

/** The kiosk's one-brand panels: consultation mode switched on after the plain camera ran, one SKU brand downloaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A sandbox of its own: the category control keeps the consultation mode of the first camera it saw.
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode")
public class OneBrandPanelsTest {

    @Test
    public void consultationLipstickPanelAppliesTheSkuColour() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            PlainPanelsTest.serveSku(server, "lipstick", "LIP_STICK");
            PlainPanelsTest.serveSku(server, "eye_brow", "EYE_BROW", "503020");
            PlainPanelsTest.serveSku(server, "hair_dye", "HAIR_DYE", "8040C0");
            PlainPanelsTest.serveSku(server, "eye_lash", "EYE_LASHES").addProperty("subType", "mascara");
            Application app = RuntimeEnvironment.getApplication();
            AppStartTest.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).onWindowFocusChanged(true);
            UnitsJobsTest.await(() -> !SkuManager2.getInstance().getItemName("lipstick", "lipstick-item", true).isEmpty()
                    && !SkuManager2.getInstance().getItemName("eye_lash", "eye_lash-item", true).isEmpty());
            LivePanelsTest.openCamera().finish(); // the plain camera first
            QuickLaunchPreferenceHelper.setLaunchSetting(new Object[0]); // then consultation mode
            FragmentActivity camera = LivePanelsTest.openCamera();

            // The mascara panel puts the picked product's colour on.
            assertTapPutsOn(camera, LiveCategory.MASCARA, MascaraOneBrandPanel.class, BeautyMode.EYE_LASHES);
            // The eyebrow and hair dye panels list the picked product's colours after the none item; the picked one reaches the engine.
            Fragment eyebrow = LivePanelsTest.tapCategory(camera, LiveCategory.EYE_BROW);
            assertTrue(eyebrow instanceof EyeBrowOneBrandPanel);
            pickProduct(camera, eyebrow, 0);
            assertPicksSecondColour(camera, eyebrow, BeautyMode.EYE_BROW, 0xFF503020);
            Fragment hairDye = LivePanelsTest.tapCategory(camera, LiveCategory.HAIR_COLOR);
            assertTrue(hairDye instanceof OneBrandHairDyePanel);
            pickProduct(camera, hairDye, 0);
            assertPicksSecondColour(camera, hairDye, BeautyMode.HAIR_DYE, 0xFF8040C0);
            Fragment panel = LivePanelsTest.tapCategory(camera, LiveCategory.LIP_COLOR);
            assertTrue(String.valueOf(panel), panel instanceof LipOneBrandPanel);
            RecyclerView palettes = pickProduct(camera, panel, 0);
            // The picked product's colour follows the none item.
            assertEquals(2, palettes.getAdapter().getItemCount());
            palettes.findViewHolderForAdapterPosition(1).itemView.performClick();
            LiveLookManager engine = LiveLookManager.getInstance();
            UnitsJobsTest.await(() -> !engine.getColors(BeautyMode.LIP_STICK).isEmpty());
            assertEquals(0xFFD02040, engine.getColor(BeautyMode.LIP_STICK).getColor());
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** The one-brand lipstick panel opens on the brand's products: a tap on the second puts its colour on. */
    @Test
    // A sandbox of its own: no other test's lipstick SKU (of another brand name) known.
    @Config(instrumentedPackages = {"welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode",
            "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku"})
    public void oneBrandPanelAppliesTheTappedProduct() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            EditPanelsTest.serveSku(server, "Brand", "lipstick1", "lipstick", "LIP_STICK", "lipstick1-item", "lipstick1-colour", "D02040");
            EditPanelsTest.serveSku(server, "Brand", "lipstick2", "lipstick", "LIP_STICK", "lipstick2-item", "lipstick2-colour", "30A050");
            PlainPanelsTest.startAndDownload(null);
            EditPanelsTest.awaitDownload(server, "lipstick1", "lipstick1-item");
            EditPanelsTest.awaitDownload(server, "lipstick2", "lipstick2-item");
            LivePanelsTest.openCamera().finish(); // the plain camera first
            QuickLaunchPreferenceHelper.setLaunchSetting(new Object[0]); // then consultation mode
            FragmentActivity camera = LivePanelsTest.openCamera();

            Fragment panel = LivePanelsTest.tapCategory(camera, LiveCategory.LIP_COLOR);
            assertTrue(String.valueOf(panel), panel instanceof LipOneBrandPanel);
            UnitsJobsTest.itemView(panel.getView().findViewById(R.id.skuSeriesGridView), 1).performClick();
            // The row lists the products in the order they were downloaded: the second one's colour is put on.
            String second = SkuManager2.getInstance().currentSkuManager().getSkusByType("lipstick").get(1).getGuid();
            LiveLookManager engine = LiveLookManager.getInstance();
            UnitsJobsTest.await(() -> !engine.getColors(BeautyMode.LIP_STICK).isEmpty()
                    && engine.getColor(BeautyMode.LIP_STICK).getColor() == ("lipstick2".equals(second) ? 0xFF30A050 : 0xFFD02040));
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** The kiosk's one-brand eyelashes, eye shadow, contour and eye colour panels open on the brand's products; a tapped one is put on. */
    @Test
    public void oneBrandEyelashesEyeShadowContourAndEyeColourPanelsPutTheTappedProductOn() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            PlainPanelsTest.serveSku(server, "eye_lash", "EYE_LASHES").addProperty("subType", "eyelashes");
            EditPanelsTest.serveSku(server, "Brand", "eye_shadow", "eye_shadow", "EYE_SHADOW", "eye_shadow-item", "eye_shadow-colour", "D02040");
            PlainPanelsTest.serveSku(server, "face_contour_pattern", "FACE_CONTOUR").addProperty("subType", "contour");
            EditPanelsTest.serveSku(server, "Brand", "eye_contact", "eye_contact", "EYE_CONTACT", "eye_contact-item", "eye_contact-colour", "2040D0");
            EditPanelsTest.serveSku(server, "Brand", "eye_contact2", "eye_contact", "EYE_CONTACT", "eye_contact2-item", "eye_contact2-colour", "20A0D0");
            PlainPanelsTest.startAndDownload(null);
            for (String type : new String[] {"eye_lash", "eye_shadow", "face_contour_pattern", "eye_contact", "eye_contact2"}) {
                EditPanelsTest.awaitDownload(server, type, type + "-item");
            }
            LivePanelsTest.openCamera().finish(); // the plain camera first
            QuickLaunchPreferenceHelper.setLaunchSetting(new Object[0]); // then consultation mode
            FragmentActivity camera = LivePanelsTest.openCamera();

            LiveLookManager.getInstance().clear(); // the sandbox's earlier test left its mascara on: a new process has none
            assertTapPutsOn(camera, LiveCategory.EYELASHES, EyelashesPanel.class, BeautyMode.EYE_LASHES);
            Fragment eyeShadow = assertTapPutsOn(camera, LiveCategory.EYE_SHADOW, EyeShadowPanel2.class, BeautyMode.EYE_SHADOW);
            // The product info over the panel names the tapped palette's brand.
            assertEquals("Brand", ((TextView) eyeShadow.getView().findViewById(R.id.product_brand_name)).getText().toString());
            assertTapPutsOn(camera, LiveCategory.CONTOUR, ContourPanel.class, BeautyMode.FACE_CONTOUR);
            // Eye colour: the product it opens on lists its lenses; a lens, and a lens after None, put its colour on.
            Fragment eyeColour = LivePanelsTest.tapCategory(camera, LiveCategory.EYE_CONTACT);
            assertTrue(String.valueOf(eyeColour), eyeColour instanceof EyeColorPanel2);
            RecyclerView lenses = pickProduct(camera, eyeColour, 0);
            LiveLookManager engine = LiveLookManager.getInstance();
            for (int lens : new int[] {1, 0, 1}) {
                UnitsJobsTest.itemView(lenses, lens).performClick();
                UnitsJobsTest.await(() -> engine.isEnabled(BeautyMode.EYE_CONTACT) == (lens == 1));
            }
            // Back, then the other product: its lenses take the list's place (not its colours).
            eyeColour.getView().findViewById(R.id.onebrand_back_button).performClick();
            pickProduct(camera, eyeColour, 1);
            assertNotNull(UnitsJobsTest.itemView(lenses, 1).findViewById(R.id.pattern_item_name));
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /**
     * Opens the category's one-brand panel, picks its first product and taps the item after the none item of the product's
     * list: the feature is on. Back lists the products again, in the list's place.
     */
    private static Fragment assertTapPutsOn(FragmentActivity camera, LiveCategory category, Class<?> panelClass, BeautyMode mode) throws Exception {
        Fragment panel = LivePanelsTest.tapCategory(camera, category);
        assertTrue(String.valueOf(panel), panelClass.isInstance(panel));
        ShadowLooper.idleMainLooper();
        LiveLookManager engine = LiveLookManager.getInstance();
        assertTrue("the panel opens with nothing on", !engine.isEnabled(mode));
        UnitsJobsTest.itemView(pickProduct(camera, panel, 0), 1).performClick();
        UnitsJobsTest.await(() -> engine.isEnabled(mode));
        panel.getView().findViewById(R.id.onebrand_back_button).performClick();
        UnitsJobsTest.layOut(camera);
        assertTrue("Back lists the products", panel.getView().findViewById(R.id.skuSeriesGridView).isShown());
        assertFalse(panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView).isShown());
        return panel;
    }

    /** The panel shows the brand's products and not their items; a tap on one lists its items (returned) in their place. */
    static RecyclerView pickProduct(FragmentActivity camera, Fragment panel, int product) throws Exception {
        ShadowLooper.idleMainLooper();
        UnitsJobsTest.layOut(camera);
        RecyclerView products = panel.getView().findViewById(R.id.skuSeriesGridView);
        RecyclerView items = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        assertTrue("the products show", products.isShown());
        assertFalse("the items wait for a product", items.isShown());
        UnitsJobsTest.itemView(products, product).performClick();
        ShadowLooper.idleMainLooper();
        UnitsJobsTest.layOut(camera);
        assertTrue(items.isShown() && !products.isShown());
        return items;
    }

    private static void assertPicksSecondColour(FragmentActivity camera, Fragment panel, BeautyMode mode, int colour) throws Exception {
        ShadowLooper.idleMainLooper();
        UnitsJobsTest.layOut(camera);
        RecyclerView palettes = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        UnitsJobsTest.await(palettes::isShown);
        UnitsJobsTest.layOut(camera);
        assertEquals(3, palettes.getAdapter().getItemCount());
        palettes.findViewHolderForAdapterPosition(2).itemView.performClick();
        LiveLookManager engine = LiveLookManager.getInstance();
        UnitsJobsTest.await(() -> !engine.getColors(mode).isEmpty() && engine.getColor(mode).getColor() == colour);
    }
}
