package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import appserver.AppServer;

import com.google.gson.JsonObject;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl.LiveCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyeContactPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyelashesPanel2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.MultiBrandEyebrowPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.EditPanelsTest;

/** The kiosk's several-brand panels: consultation mode switched on after the plain camera ran, SKUs of two brands downloaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A sandbox of its own: the category control keeps the consultation mode of the first camera it saw.
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode")
public class MultiBrandPanelsTest {

    /** The several-brand eyebrow and eyelashes panels open and list a brand's items: a tapped one is put on. */
    @Test
    public void multiBrandEyebrowAndEyelashesPanelsPutTheTappedItemOn() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            serveTwoBrands(server, "eye_brow", "EYE_BROW");
            for (JsonObject sku : serveTwoBrands(server, "eye_lash", "EYE_LASHES")) sku.addProperty("subType", "eyelashes");
            FragmentActivity camera = openKioskCamera(server, "eye_brow", "eye_lash");

            assertTapPutsOn(camera, LiveCategory.EYE_BROW, MultiBrandEyebrowPanel.class, BeautyMode.EYE_BROW);
            assertTapPutsOn(camera, LiveCategory.EYELASHES, EyelashesPanel2.class, BeautyMode.EYE_LASHES);
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /**
     * Keeps two SKUs of the type on the server, of two brands: TYPE of "Brand" (item TYPE-item, palette TYPE-colour,
     * D02040) and TYPE2 of "Other" (item TYPE2-item, palette TYPE2-colour, 30A050); gives them, in that order.
     */
    public static JsonObject[] serveTwoBrands(AppServer server, String type, String feature) throws Exception {
        EditPanelsTest.serveSku(server, "Brand", type, type, feature, type + "-item", type + "-colour", "D02040");
        EditPanelsTest.serveSku(server, "Other", type + "2", type, feature, type + "2-item", type + "2-colour", "30A050");
        return new JsonObject[] {server.getDocuments("skus").get(type), server.getDocuments("skus").get(type + "2")};
    }

    /**
     * Starts the app, waits until it downloaded both brands' SKUs of each type served by serveTwoBrands, runs the plain
     * camera, then switches consultation mode on and opens the kiosk camera.
     */
    public static FragmentActivity openKioskCamera(AppServer server, String... types) throws Exception {
        PlainPanelsTest.startAndDownload(null);
        for (String type : types) {
            EditPanelsTest.awaitDownload(server, type, type + "-item");
            EditPanelsTest.awaitDownload(server, type + "2", type + "2-item");
        }
        LivePanelsTest.openCamera().finish(); // the plain camera first
        QuickLaunchPreferenceHelper.setLaunchSetting(new Object[0]); // then consultation mode
        return LivePanelsTest.openCamera();
    }

    /**
     * Opens the category's panel (of that class) on a brand's product; None takes the feature off, and a tap on the
     * product's item puts it on again: that item's palette, with its own pattern.
     */
    private static void assertTapPutsOn(FragmentActivity camera, LiveCategory category, Class<?> panelClass, BeautyMode mode) throws Exception {
        Fragment panel = LivePanelsTest.tapCategory(camera, category);
        assertTrue(String.valueOf(panel), panelClass.isInstance(panel));
        ShadowLooper.idleMainLooper();
        UnitsJobsTest.layOut(camera);
        LiveLookManager engine = LiveLookManager.getInstance();
        RecyclerView items = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        UnitsJobsTest.itemView(items, 0).performClick();
        UnitsJobsTest.await(() -> !engine.isEnabled(mode));
        UnitsJobsTest.itemView(items, items.getAdapter().getItemCount() - 1).performClick();
        UnitsJobsTest.await(() -> engine.isEnabled(mode));
        assertTrue(engine.getPaletteGuid(mode), engine.getPaletteGuid(mode).endsWith("-colour"));
        assertEquals(engine.getPaletteGuid(mode).replace("-colour", "-item"), engine.getPatternGuid(mode));
    }

    /**
     * The several-brand eyeliner panel: a finger's touch on the brand button opens the brand menu, whose "Built-in style"
     * lists the built-in items (None, then the feature's colours: both brands', where a brand lists its own alone), and
     * then mascara's.
     */
    @Test
    public void brandButtonTouchOpensTheMenuWhoseBuiltinStyleListsTheBuiltinItems() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            serveTwoBrands(server, "eye_line", "EYE_LINES");
            for (JsonObject sku : serveTwoBrands(server, "eye_lash", "EYE_LASHES")) sku.addProperty("subType", "mascara");
            FragmentActivity camera = openKioskCamera(server, "eye_line", "eye_lash");
            View panel = LivePanelsTest.tapCategory(camera, LiveCategory.EYE_LINER).getView();
            panel.findViewById(R.id.skuCloseBtnContainer).performClick(); // the panel opens with its menu shown
            touchCentre(camera, panel.findViewById(R.id.toolView));
            assertTrue("the touch opens the brand menu", panel.findViewById(R.id.skuVendorMenu).isShown());

            PlainPanelsTest.pickBuiltinStyle(panel);
            ShadowLooper.idleMainLooper();
            RecyclerView items = panel.findViewById(R.id.livePanelMainMenuRecyclerView);
            assertEquals(3, items.getAdapter().getItemCount());
            LiveLookManager engine = LiveLookManager.getInstance();
            UnitsJobsTest.itemView(items, 0).performClick();
            UnitsJobsTest.await(() -> !engine.isEnabled(BeautyMode.EYE_LINES));
            UnitsJobsTest.itemView(items, 2).performClick();
            UnitsJobsTest.await(() -> engine.isEnabled(BeautyMode.EYE_LINES));

            // Mascara's built-in style lists its own items, not the colour the eyeliner's left on the built-in SKU.
            View mascara = LivePanelsTest.tapCategory(camera, LiveCategory.MASCARA).getView();
            mascara.findViewById(R.id.skuCloseBtnContainer).performClick();
            ShadowLooper.idleMainLooper();
            PlainPanelsTest.pickBuiltinStyle(mascara);
            ShadowLooper.idleMainLooper();
            assertTrue(((RecyclerView) mascara.findViewById(R.id.livePanelMainMenuRecyclerView)).getAdapter().getItemCount() > 1);
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /**
     * The several-brand blush panel, its products of two items (two patterns) each: once it opened, its pattern row closed
     * (the pattern button slid down into the row's place), a finger's touch at the button's centre opens the pattern list,
     * and a second touch closes it; the product info, slid down with the button, shows whole, with its brand, item and
     * product names (the items' palettes have guids of their own).
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // the window of the size the touches lay the screen out at
    public void patternButtonTouchOpensThePatternList() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            for (String[] sku : new String[][] {{"Brand", "blush"}, {"Other", "blush2"}}) {
                String guid = sku[1];
                EditPanelsTest.serveSku(server, sku[0], guid, "blush", "BLUSH", guid + "-item," + guid + "-item2",
                        guid + "-colour," + guid + "-colour2", "D02040");
            }
            FragmentActivity camera = openKioskCamera(server, "blush");
            View panel = LivePanelsTest.tapCategory(camera, LiveCategory.BLUSH).getView();
            panel.findViewById(R.id.skuCloseBtnContainer).performClick(); // the panel opens with its menu shown
            RecyclerView patterns = panel.findViewById(R.id.livePanelSubMenuRecyclerView);
            UnitsJobsTest.await(() -> patterns.getAdapter() != null && patterns.getAdapter().getItemCount() == 2);
            View button = panel.findViewById(R.id.liveCamShowPatternButton);
            touchCentre(camera, button);
            assertTrue("the touch opens the pattern list", patterns.isShown());
            touchCentre(camera, button);
            assertFalse("a second touch closes it", patterns.isShown());
            Rect shown = new Rect();
            View info = panel.findViewById(R.id.product_item_info);
            assertTrue("the product info slid down with it shows whole",
                    info.getGlobalVisibleRect(shown) && shown.height() == info.getHeight());
            for (int name : new int[] {R.id.product_brand_name, R.id.product_item_name, R.id.product_name}) {
                TextView text = info.findViewById(name);
                assertTrue("the product info's names show", text.isShown() && text.length() > 0);
            }
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** Lets the panel's animations end (as a user waits for them), then a finger's touch at the view's centre on screen. */
    private static void touchCentre(FragmentActivity camera, View view) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        UnitsJobsTest.layOut(camera);
        int[] at = new int[2];
        ((View) view.getParent()).getLocationOnScreen(at); // the view's own corner turns with it
        float x = at[0] + view.getLeft() + view.getTranslationX() + view.getWidth() / 2f;
        float y = at[1] + view.getTop() + view.getTranslationY() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = camera.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        UnitsJobsTest.layOut(camera);
    }

    /**
     * The product info over the several-brand foundation panel and the one-brand mascara panel, their products' items and
     * palettes of different guids: after a picked product's colour, it names the product's brand.
     */
    @Test
    public void productInfoNamesThePickedProductsBrand() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            serveTwoBrands(server, "skin_tone", "SKIN_TONER");
            for (String guid : new String[] {"eye_lash", "eye_lash2"}) { // one brand's
                EditPanelsTest.serveSku(server, "Brand", guid, "eye_lash", "EYE_LASHES", guid + "-item", guid + "-colour", "D02040");
                server.getDocuments("skus").get(guid).addProperty("subType", "mascara");
            }
            FragmentActivity camera = openKioskCamera(server, "skin_tone", "eye_lash");

            View foundation = LivePanelsTest.tapCategory(camera, LiveCategory.FOUNDATION).getView();
            pickBrandsProduct(foundation, "Other");
            ShadowLooper.idleMainLooper();
            UnitsJobsTest.itemView(foundation.findViewById(R.id.livePanelMainMenuRecyclerView), 1).performClick();
            TextView brand = foundation.findViewById(R.id.product_brand_name);
            UnitsJobsTest.await(() -> "Other".contentEquals(brand.getText()));

            Fragment mascara = LivePanelsTest.tapCategory(camera, LiveCategory.MASCARA);
            UnitsJobsTest.itemView(OneBrandPanelsTest.pickProduct(camera, mascara, 0), 1).performClick();
            TextView mascaraBrand = mascara.getView().findViewById(R.id.product_brand_name);
            UnitsJobsTest.await(() -> "Brand".contentEquals(mascaraBrand.getText()));
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** The several-brand eye colour panel lists a brand's lenses by name (after None): a tapped lens is put on. */
    @Test
    public void multiBrandEyeColourPutsTheTappedLensOn() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            serveTwoBrands(server, "eye_contact", "EYE_CONTACT");
            FragmentActivity camera = openKioskCamera(server, "eye_contact");
            assertTapPutsOn(camera, LiveCategory.EYE_CONTACT,
                    EyeContactPanel.class, BeautyMode.EYE_CONTACT);
            RecyclerView lenses = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer).getView()
                    .findViewById(R.id.livePanelMainMenuRecyclerView);
            TextView name = UnitsJobsTest.itemView(lenses, 1).findViewById(R.id.pattern_item_name);
            assertEquals("Ivory", name.getText().toString());
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /**
     * The several-brand eyeliner panel: the second brand's product, whose item was tapped (after None), then the first
     * brand's, then the second brand's again, each picked in the brand menu, is put on: the item tapped on it.
     */
    @Test
    public void multiBrandEyelinerPutsTheTappedItemOfThePickedProductOn() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        AppServer server = AppStartTest.serveApp();
        try {
            serveTwoBrands(server, "eye_line", "EYE_LINES");
            FragmentActivity camera = openKioskCamera(server, "eye_line");
            View panel = LivePanelsTest.tapCategory(camera, LiveCategory.EYE_LINER).getView();
            RecyclerView items = panel.findViewById(R.id.livePanelMainMenuRecyclerView);
            LiveLookManager engine = LiveLookManager.getInstance();
            String[] brands = {"Other", "Brand", "Other"}, palettes = {"eye_line2-colour", "eye_line-colour", "eye_line2-colour"};
            for (int i = 0; i < brands.length; i++) {
                ShadowLooper.idleMainLooper();
                UnitsJobsTest.layOut(camera);
                pickBrandsProduct(panel, brands[i]);
                if (i == 0) {
                    UnitsJobsTest.itemView(items, 0).performClick();
                    UnitsJobsTest.await(() -> !engine.isEnabled(BeautyMode.EYE_LINES));
                    UnitsJobsTest.itemView(items, 1).performClick();
                }
                String palette = palettes[i];
                UnitsJobsTest.await(() -> palette.equals(engine.getPaletteGuid(BeautyMode.EYE_LINES)));
            }
            assertEquals("eye_line2-item", engine.getPatternGuid(BeautyMode.EYE_LINES));
        } finally {
            AppStartTest.stopServing(server);
        }
    }

    /** Opens the panel's brand menu if it is hidden, picks the brand, and taps the product the menu marks for it. */
    private static void pickBrandsProduct(View panel, String brand) throws InterruptedException {
        if (!panel.findViewById(R.id.skuVendorMenu).isShown()) panel.findViewById(R.id.toolView).performClick();
        PlainPanelsTest.pickVendor(panel, brand);
        RecyclerView products = panel.findViewById(R.id.skuSeriesGridView);
        UnitsJobsTest.itemView(products, ((ItemEventAdapter<?>) products.getAdapter()).getSelectedPosition()).performClick();
    }
}
