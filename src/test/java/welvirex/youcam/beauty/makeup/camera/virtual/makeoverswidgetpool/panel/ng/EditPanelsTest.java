package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;


import appserver.AppServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewFlowTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider.EyeBagRemovalPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.toggles.BlemishPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.EyeShadowPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facepaint.FacePaintPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory.EarringsPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory.HatPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.blush.BlushPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.wig.WigPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes.EyelashesPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.foundation.FaceFoundationPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeliner.EyelinerPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.lipstick.LipstickPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyecolor.EyeColorPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.HairDyePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour.FaceContourPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.FineTuneToolBar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.MakeupMenuBottomToolbar;

/**
 * The feature panels on the edit screen, entered as the makeup menu enters a feature room
 * (MakeupMenuBottomToolbar.enterFeatureRoom: the status manager's modes, then replacePanel), on a
 * photo of their own: its buffer and first state are put in place as CameraRedirectPageUnit.saveCurrentState does.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (the app's database helper keeps the context of the first test that opens it).
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng")
public class EditPanelsTest extends WithAppServer {

    private static long photoId = 7L;
    /** A built-in eye shadow pattern with its three-colour palette (at 60), and a wig style of two colours, as downloaded templates hold them. */
    private static final String BUILTIN_SHADOW = "<template><pattern guid=\"sb1\" feature=\"EYE_SHADOW\" sku_guid=\"\">"
            + "<palettes><palette_guid>sbc1</palette_guid></palettes></pattern>"
            + "<palette guid=\"sbc1\" feature=\"EYE_SHADOW\" sku_guid=\"\" color=\"806040,C0A080,402030\" intensity=\"60\"/></template>";
    private static final String WIG_STYLE = "<template><pattern guid=\"wig-1\" feature=\"WIG\" sku_guid=\"\">"
            + "<palettes><palette_guid>wig-c1</palette_guid><palette_guid>wig-c2</palette_guid></palettes></pattern>"
            + "<palette guid=\"wig-c1\" feature=\"WIG\" sku_guid=\"\" color=\"603020\"/>"
            + "<palette guid=\"wig-c2\" feature=\"WIG\" sku_guid=\"\" color=\"C0A060\"/></template>";
    private ActivityController<EditViewActivity> screen;

    /** Runs before the server stops (WithAppServer's @After). */
    @After
    public void closeScreen() throws InterruptedException {
        settle();
        screen.pause().stop().destroy();
    }

    private <T extends Fragment> T open(BeautyMode mode, ItemSubType subType, Class<T> panelClass) throws Exception {
        EditViewActivity activity = openScreen();
        StatusManager.getInstance().setBeautyMode(mode);
        StatusManager.getInstance().setItemSubType(subType);
        StatusManager.getInstance().setMakeupMode(mode.getMakeupMode(), true);
        T panel = panelClass.newInstance();
        activity.replacePanel(panel).commitAllowingStateLoss();
        ShadowLooper.idleMainLooper();
        return panel;
    }

    /** The edit screen on a photo of its own. */
    private EditViewActivity openScreen() {
        screen = Robolectric.buildActivity(EditViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)).setup();
        EditViewActivity activity = screen.get();
        StatusManager status = StatusManager.getInstance();
        final long PHOTO = ++photoId;
        status.setImageId(PHOTO, null);
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        ViewEngine.getInstance().putBuffer(PHOTO, new ViewBuffer(photo));
        status.saveImageState(ImageStateInfo.builder().setImageId(PHOTO).setImageWidth(64).setImageHeight(64)
                .setDataEditHolder(new DataEditHolder()).setTag("").build(), new ViewBuffer(photo));
        return activity;
    }

    /** Enters the feature through the screen's makeup menu (as its item does); gives the feature's panel. */
    private <T extends Fragment> T enter(BeautyMode mode, ItemSubType subType, Class<T> panelClass) throws Exception {
        EditViewActivity activity = screen.get();
        ((MakeupMenuBottomToolbar) activity.getSupportFragmentManager().findFragmentById(R.id.bottomToolBar)).enterMode(mode.getMakeupMode(), mode, subType);
        UnitsJobsTest.await(() -> panelClass.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.editViewPanel)));
        return panelClass.cast(activity.getSupportFragmentManager().findFragmentById(R.id.editViewPanel));
    }

    /** Lets the style applies (on the engine's threads) end and their results reach the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void beautifierSliderRecordsItsValue() throws Exception {
        EyeBagRemovalPanel panel = open(BeautyMode.EYE_BAG_REMOVAL, ItemSubType.NONE, EyeBagRemovalPanel.class);
        SeekBar bar = panel.getView().findViewById(R.id.unitSeekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 40, true);
        drag.onStopTrackingTouch(bar);
        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getEyeBagValue() == 40f);
    }

    /**
     * From the app's start, the eye bag slider dragged and let go through the window: once the main thread is idle, past the
     * indicator's delay, no busy indicator is left over the screen (the render's end tells the slider, which closes it), and
     * the edit holds the value let go at.
     */
    @Test
    public void sliderLetGoLeavesNoBusyIndicator() throws Exception {
        EditViewActivity activity = openFromStart();
        EyeBagRemovalPanel panel = enter(BeautyMode.EYE_BAG_REMOVAL, ItemSubType.NONE, EyeBagRemovalPanel.class);
        settle();
        SeekBar bar = panel.getView().findViewById(R.id.unitSeekBar);
        letGo(activity, bar, 80);
        assertEquals(80, bar.getProgress());
        assertEquals(80f, panel.getEditCenter().getEyeBagValue(), 0f);
        endPhotoSession();
    }

    /**
     * From the app's start, sliders dragged through the window and let go: the lipstick's intensity to 80 after a colour pick;
     * the hair dye's Shine twice, the second drag while the first one's render runs (inside the indicator's 1.5 s delay); the
     * built-in eye shadow's intensity after a palette pick (the slider shows the palette's 60), whose 90 a tap on one of the
     * row's colours then keeps; the wig's after a style pick. None leaves a busy indicator, and each
     * edit holds the value let go at; the lipstick, opened again, shows its 80, which its edit and the saved step keep.
     */
    @Test
    public void slidersLetGoKeepTheirValues() throws Exception {
        importTemplate("shadow", BUILTIN_SHADOW);
        importTemplate("wig-1", WIG_STYLE);
        serveSku(server, "Brand", "L1", "lipstick", "LIP_STICK", "LP1", "LC1", "C03040");
        serveSku(server, "Brand", "S1", "eye_shadow", "EYE_SHADOW", "SP1", "SC1", "806040,C0A080"); // the brand menu lists the built-in style
        downloadSku(server, "H1", "hair_dye", "HAIR_DYE", "HP1", "HC1", "802010");
        awaitDownload(server, "L1", "LP1");
        awaitDownload(server, "S1", "SP1");
        EditViewActivity activity = openFromStart();
        LipstickPanel lipstick = (LipstickPanel) activity.getSupportFragmentManager().findFragmentById(R.id.editViewPanel);
        settle();
        tapItem(lipstick, R.id.colorGridView, 1);
        letGo(activity, slider(lipstick), 80);

        HairDyePanel hairDye = enter(BeautyMode.HAIR_DYE, ItemSubType.NONE, HairDyePanel.class);
        settle();
        tapItem(hairDye, R.id.colorGridView, 1);
        drag(activity, slider(hairDye), 70); // Shine, let go; dragged again at once
        letGo(activity, slider(hairDye), 30);
        assertEquals(30, hairDye.getEditCenter().getHairDyeData().getShineIntensity());

        EyeShadowPanel eyeShadow = enter(BeautyMode.EYE_SHADOW, ItemSubType.NONE, EyeShadowPanel.class);
        settle();
        pickBuiltinStyle(eyeShadow);
        tapItem(eyeShadow, R.id.paletteRecyclerView, 1);
        assertEquals("the slider after the pick", 60, slider(eyeShadow).getProgress());
        letGo(activity, slider(eyeShadow), 90);
        assertEquals(90, eyeShadow.getEditCenter().getEyeShadow().getColors().get(0).getIntensity());
        UnitsJobsTest.itemView(eyeShadow.getView().findViewById(R.id.paletteRecyclerView), 1).findViewById(R.id.colorChooser2).performClick();
        EditViewFlowTest.awaitRenders();
        settle();
        assertEquals("the edit after a row colour tap", 90, eyeShadow.getEditCenter().getEyeShadow().getColors().get(1).getIntensity());

        WigPanel wig = enter(BeautyMode.WIG, ItemSubType.NONE, WigPanel.class);
        tapItem(wig, R.id.patternGridView, 1);
        letGo(activity, slider(wig), 20);
        assertEquals(80f, wig.getEditCenter().getWig().getIntensity(), 0f); // the wig's bar runs from 100 to 0

        lipstick = enter(BeautyMode.LIP_STICK, ItemSubType.NONE, LipstickPanel.class);
        EditViewFlowTest.awaitRenders();
        settle();
        assertEquals(80, slider(lipstick).getProgress());
        assertEquals(80f, lipstick.getEditCenter().getLipstickItem().getIntensity(), 0f);
        assertEquals(80f, savedStep().getLipstickItem().getIntensity(), 0f);
        endPhotoSession();
    }

    /**
     * From the app's start, a brand eye shadow (two colours at 70) and the built-in palettes, the intensity slider dragged
     * through the window: before a pattern is picked the edit holds no colours, and a drag changes nothing and leaves no busy
     * indicator. After the pick the slider shows 70; a drag to 90 puts 90 into the edit through one render, leaves no
     * indicator, and the saved step (which Save exports) keeps it. Through the Built-in style (a palette picked there) and back
     * to the brand, a drag to 50 applies the brand's own two colours. Through the Built-in style again, a category whose list
     * picks no row: a drag to 40 puts 40 into each of the edit's colours through one render, leaves no indicator, and the
     * saved step keeps it.
     */
    @Test
    public void brandEyeShadowSliderAppliesTheBrandsColours() throws Exception {
        importTemplate("shadow", BUILTIN_SHADOW);
        serveSku(server, "Brand", "S5", "eye_shadow", "EYE_SHADOW", "SP5", "SC5", "A05070,70A0C0\" intensity=\"70"); // the palette's colours, and its intensity
        PlainPanelsTest.startAndDownload(null);
        awaitDownload(server, "S5", "SP5");
        EditViewActivity activity = openFromStart();
        EyeShadowPanel eyeShadow = enter(BeautyMode.EYE_SHADOW, ItemSubType.NONE, EyeShadowPanel.class);
        settle();
        tapItem(eyeShadow, R.id.paletteRecyclerView, 1);
        letGo(activity, slider(eyeShadow), 30);
        eyeShadow.getView().findViewById(R.id.room_tab_pattern).performClick();
        tapItem(eyeShadow, R.id.patternRecyclerView, 0);
        EditViewFlowTest.awaitRenders();
        settle();
        assertEquals("the slider after the pick", 70, slider(eyeShadow).getProgress());
        assertEquals("renders of the drag", 1, rendersOfLetGo(activity, slider(eyeShadow), 90));
        assertEquals(Arrays.asList(90, 90), intensities(eyeShadow.getEditCenter().getEyeShadow()));
        assertEquals(Arrays.asList(90, 90), intensities(savedStep().getEyeShadow()));

        pickBuiltinStyle(eyeShadow);
        tapItem(eyeShadow, R.id.paletteRecyclerView, 1);
        eyeShadow.getView().findViewById(R.id.toolView).performClick();
        PlainPanelsTest.pickVendor(eyeShadow.getView(), "Brand");
        UnitsJobsTest.itemView(eyeShadow.getView().findViewById(R.id.skuSeriesGridView), 0).performClick();
        settle();
        tapItem(eyeShadow, R.id.paletteRecyclerView, 1);
        eyeShadow.getView().findViewById(R.id.room_tab_pattern).performClick();
        tapItem(eyeShadow, R.id.patternRecyclerView, 0);
        EditViewFlowTest.awaitRenders();
        letGo(activity, slider(eyeShadow), 50);
        DataEditCenter.EyeShadowData brand = eyeShadow.getEditCenter().getEyeShadow();
        assertEquals("SC5", brand.getPaletteGuid());
        assertEquals(0xFFA05070, brand.getColors().get(0).getColor());
        assertEquals(Arrays.asList(50, 50), intensities(brand));

        pickBuiltinStyle(eyeShadow);
        pickCategory(eyeShadow, R.string.eye_shadow_category_2_colors); // its list picks no row; the edit keeps its colours
        assertEquals("renders of the drag", 1, rendersOfLetGo(activity, slider(eyeShadow), 40));
        assertEquals(Arrays.asList(40, 40, 40), intensities(eyeShadow.getEditCenter().getEyeShadow()));
        assertEquals(Arrays.asList(40, 40, 40), intensities(savedStep().getEyeShadow()));
        endPhotoSession();
    }

    /** The intensities of the eye shadow's colours. */
    private static List<Integer> intensities(DataEditCenter.EyeShadowData eyeShadow) {
        return eyeShadow.getColors().stream().map(YMKPrimitiveData.Color::getIntensity).collect(Collectors.toList());
    }

    /** The panel's first (intensity) slider. */
    private static SeekBar slider(Fragment panel) {
        return panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
    }

    /** Drags the seek bar to the progress and lets go: once the renders end and the main thread is idle, past the indicator's delay, no busy indicator is left. */
    private static void letGo(EditViewActivity activity, SeekBar bar, int progress) throws InterruptedException {
        drag(activity, bar, progress);
        EditViewFlowTest.awaitRenders();
        settle();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse("a busy indicator is left over the screen", EditViewFlowTest.busyIndicatorShows());
    }

    /** Drags the seek bar from its thumb to the progress and lets go, through the screen's window laid out at a phone's size. */
    private static void drag(EditViewActivity activity, SeekBar bar, int progress) {
        UnitsJobsTest.layOut(activity);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = at[0] + bar.getPaddingLeft() + width * bar.getProgress() / (float) bar.getMax();
        float to = at[0] + bar.getPaddingLeft() + width * progress / (float) bar.getMax();
        float y = at[1] + bar.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, from, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_MOVE, to, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0L, 100L, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Imports a template holding one pattern of the feature, as a downloaded template is imported. */
    public static void importPattern(String guid, BeautyMode feature) throws Exception {
        importTemplate(guid, "<template><pattern guid=\"" + guid + "\" feature=\"" + feature.name() + "\" sku_guid=\"\" thumbnail=\"\"/></template>");
    }

    /** Imports a template as a downloaded one is imported. */
    public static void importTemplate(String name, String xml) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "template-" + name);
        folder.mkdirs();
        Files.write(new File(folder, "makeup_template.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        assertNull(PanelDataCenter.insertTemplateToDb(folder.getPath(), "makeup_template.xml",
                YMKPrimitiveData.SourceType.DEFAULT, YMKDbTransaction.Source.CONSTRUCT_DATA).getError());
    }

    /** Picks the built-in style in the panel's brand menu. */
    private static void pickBuiltinStyle(Fragment panel) throws InterruptedException {
        PlainPanelsTest.pickBuiltinStyle(panel.getView());
        settle();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // past the click guard's interval and the busy time of the load
    }

    /** Lets the slider go at the progress (as {@link #letGo}); the renders that ran meanwhile. */
    private static int rendersOfLetGo(EditViewActivity activity, SeekBar bar, int progress) throws InterruptedException {
        AtomicInteger renders = new AtomicInteger();
        BeautifierManager.BeautifierListener counter = info -> renders.incrementAndGet();
        BeautifierManager.getInstance().addListener(counter);
        letGo(activity, bar, progress);
        BeautifierManager.getInstance().removeListener(counter);
        return renders.get();
    }

    /** Taps the eye shadow's palette category of this name (the built-in style's category list). */
    private static void pickCategory(Fragment panel, int name) throws InterruptedException {
        RecyclerView categories = panel.getView().findViewById(R.id.eyeshadow_palette_category_container).findViewById(R.id.theGridView);
        int category = 0;
        while (!shows(UnitsJobsTest.itemView(categories, category), panel.getString(name))) category++;
        UnitsJobsTest.itemView(categories, category).performClick();
        settle();
    }

    /** Lays the list out and taps its item (item 0 is the panel's "none"). */
    private static void tapItem(Fragment panel, int listId, int position) throws InterruptedException {
        UnitsJobsTest.itemView(panel.getView().findViewById(listId), position).performClick();
        settle();
    }

    @Test
    public void beautifierSwitchRecordsItsState() throws Exception {
        BlemishPanel panel = open(BeautyMode.BLEMISH_REMOVAL, ItemSubType.NONE, BlemishPanel.class);
        assertEquals(Boolean.FALSE, StatusManager.getInstance().getDataEditCenter().getBlemishRemoval());
        panel.getView().findViewById(R.id.switchBtn).performClick();
        assertEquals(Boolean.TRUE, StatusManager.getInstance().getDataEditCenter().getBlemishRemoval());
    }

    /** The foundation panel starts on the SKU the app downloaded at start; tapping its colour puts it in the session. */
    @Test
    public void foundationPanelAppliesItsSelection() throws Exception {
        downloadSku(server, "F1", "skin_tone", "SKIN_TONER", "FP1", "FC1", "E0B090");

        FaceFoundationPanel panel = open(BeautyMode.SKIN_TONER, ItemSubType.NONE, FaceFoundationPanel.class);
        settle();
        tapItem(panel, R.id.colorGridView, 1); // the downloaded colour follows the "no foundation" cell
        DataEditCenter.SkinTonerData foundation = StatusManager.getInstance().getDataEditCenter().getSkinTonerItem();
        assertEquals("FC1", foundation.getPaletteGuid());
        assertEquals(0xFFE0B090, foundation.getPrimaryColor().getColor());
    }

    /** A tapped foundation colour is put on at its palette's own intensity, which the slider shows. */
    @Test
    public void foundationIsPutOnAtItsPalettesIntensity() throws Exception {
        downloadSku(server, "F1", "skin_tone", "SKIN_TONER", "FP1", "FC1", "E0B090\" intensity=\"60"); // the palette's colour, and its intensity

        FaceFoundationPanel panel = open(BeautyMode.SKIN_TONER, ItemSubType.NONE, FaceFoundationPanel.class);
        settle();
        tapItem(panel, R.id.colorGridView, 1);
        assertEquals(60, slider(panel).getProgress());
        DataEditCenter.SkinTonerData foundation = StatusManager.getInstance().getDataEditCenter().getSkinTonerItem();
        assertEquals("FC1", foundation.getPaletteGuid());
        assertEquals(60, foundation.getIntensity(), 0f);
    }

    /** The lipstick panel (the makeup menu's first panel) starts on the downloaded SKU; tapping its colour puts it in the session. */
    @Test
    public void lipstickPanelAppliesItsSelection() throws Exception {
        downloadSku(server, "L1", "lipstick", "LIP_STICK", "LP1", "LC1", "C03040");

        LipstickPanel panel = open(BeautyMode.LIP_STICK, ItemSubType.NONE, LipstickPanel.class);
        settle();
        tapItem(panel, R.id.colorGridView, 1);
        DataEditCenter.LipstickItem lipstick = StatusManager.getInstance().getDataEditCenter().getLipstickItem();
        assertEquals("LC1", lipstick.getPaletteGuid());
        assertEquals(0xFFC03040, lipstick.getPrimaryColor().getColor());
        // The product info above the list names the picked SKU's brand and product.
        TextView brand = panel.getView().findViewById(R.id.product_brand_name);
        UnitsJobsTest.await(() -> "Brand".equals(brand.getText().toString()));
        assertEquals("Velvet", ((TextView) panel.getView().findViewById(R.id.product_name)).getText().toString());
    }

    /**
     * With built-in (Perfect Style) lipstick data alone, the lipstick panel shows its Color / Texture tabs and its colour mode
     * switch: the switch's tap (one colour, then ombre) puts the first ombre colour on, and a texture of the Texture tab is put on.
     */
    @Test
    public void builtinLipstickShowsItsTabsAndColourModes() throws Exception {
        importTemplate("lips", "<template><pattern guid=\"lipstick_gloss\" feature=\"LIP_STICK\" sku_guid=\"\"/>"
                + "<pattern guid=\"lipstick_holographic\" feature=\"LIP_STICK\" sku_guid=\"\"/>"
                + "<palette guid=\"lb1\" feature=\"LIP_STICK\" sku_guid=\"\" color=\"C03040\"/></template>");
        LipstickPanel panel = open(BeautyMode.LIP_STICK, ItemSubType.NONE, LipstickPanel.class);
        settle();
        PlainPanelsTest.pickBuiltinStyle(panel.getView()); // an earlier test's brands stay listed: the built-in style is picked
        settle();
        assertTrue(panel.getView().findViewById(R.id.tabContainerView).isShown());
        panel.getView().findViewById(R.id.paletteCategory).performClick();
        UnitsJobsTest.await(() -> panel.getEditCenter().getLipstickItem() != null
                && "lipstick_palette_ombre_01".equals(panel.getEditCenter().getLipstickItem().getPaletteGuid())); // the built-in data's
        panel.getView().findViewById(R.id.room_tab_texture).performClick();
        RecyclerView textures = panel.getView().findViewById(R.id.patternGridView);
        int texture = ((ItemListAdapter<?, ?>) textures.getAdapter()).indexOfGuid("lipstick_holographic");
        textures.scrollToPosition(texture);
        tapItem(panel, R.id.patternGridView, texture);
        UnitsJobsTest.await(() -> "lipstick_holographic".equals(panel.getEditCenter().getLipstickItem().getPatternGuid()));
    }

    /**
     * The built-in lipstick's "Two colors" (the colour mode switch's third mode) lists the built-in data's upper / lower palette
     * and puts its two colours on.
     */
    @Test
    public void builtinLipstickTwoColorsPutsOnAnUpperLowerPalette() throws Exception {
        LipstickPanel panel = open(BeautyMode.LIP_STICK, ItemSubType.NONE, LipstickPanel.class);
        settle();
        pickBuiltinStyle(panel); // an earlier test's brands stay listed
        panel.getView().findViewById(R.id.paletteCategory).performClick(); // ombre
        settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        panel.getView().findViewById(R.id.paletteCategory).performClick(); // two colours
        settle();
        RecyclerView colors = panel.getView().findViewById(R.id.colorGridView);
        assertTrue(((ItemListAdapter<?, ?>) colors.getAdapter()).indexOfGuid("lipstick_palette_upper_lower_01") > 0);
        DataEditCenter.LipstickItem lipstick = panel.getEditCenter().getLipstickItem();
        assertEquals("lipstick_palette_upper_lower_01", lipstick.getPaletteGuid());
        assertEquals(0xFFA02038, lipstick.getColors().get(0).getColor());
        assertEquals(0xFFE07080, lipstick.getColors().get(1).getColor());
    }

    /**
     * The brand menu names each brand; a brand, then its product, picked there puts that product on the brand bar (the brand's
     * tap had switched to the product already, so the product's tap changed nothing and the bar kept the first product).
     */
    @Test
    public void brandMenuNamesTheBrandsAndTheBarShowsTheProductPicked() throws Exception {
        serveSku(server, "Brand", "L1", "lipstick", "LIP_STICK", "LP1", "LC1", "C03040");
        serveSku(server, "Other", "L2", "lipstick", "LIP_STICK", "LP2", "LC2", "802040");
        server.getDocuments("skus").get("L2").addProperty("name", "Matte");
        PlainPanelsTest.startAndDownload(null);
        awaitDownload(server, "L1", "LP1");
        awaitDownload(server, "L2", "LP2");
        LipstickPanel panel = open(BeautyMode.LIP_STICK, ItemSubType.NONE, LipstickPanel.class);
        settle();
        TextView bar = panel.getView().findViewById(R.id.toolViewText);
        boolean onOther = "Matte".contentEquals(bar.getText()); // the panel opens on the first SKU listed
        panel.getView().findViewById(R.id.toolView).performClick();
        PlainPanelsTest.pickVendor(panel.getView(), onOther ? "Brand" : "Other");
        UnitsJobsTest.itemView(panel.getView().findViewById(R.id.skuSeriesGridView), 0).performClick();
        settle();
        assertEquals(onOther ? "Velvet" : "Matte", bar.getText().toString());
    }

    /** A palette of the downloaded eye shadow SKU, then its pattern, is picked and reaches the edit session. */
    @Test
    public void eyeShadowPanelAppliesAPaletteAndPattern() throws Exception {
        downloadSku(server, "S1", "eye_shadow", "EYE_SHADOW", "SP1", "SC1", "806040,C0A080");

        EyeShadowPanel panel = open(BeautyMode.EYE_SHADOW, ItemSubType.NONE, EyeShadowPanel.class);
        settle();
        tapItem(panel, R.id.paletteRecyclerView, 1); // item 0 is "no eye shadow"
        panel.getView().findViewById(R.id.room_tab_pattern).performClick();
        tapItem(panel, R.id.patternRecyclerView, 0);
        DataEditCenter.EyeShadowData eyeShadow = StatusManager.getInstance().getDataEditCenter().getEyeShadow();
        assertEquals("SC1", eyeShadow.getPaletteGuid());
        assertEquals("SP1", eyeShadow.getPatternGuid());
    }

    /**
     * With built-in (Perfect Style) data alone, the eye shadow panel's brand button offers the brands (MORE), and its Color
     * list holds the palettes of the default (three colours) category: a tap puts the palette on, then a pattern.
     */
    @Test
    public void builtinEyeShadowPutsOnAPaletteAndPattern() throws Exception {
        importTemplate("shadow", BUILTIN_SHADOW);
        EyeShadowPanel panel = open(BeautyMode.EYE_SHADOW, ItemSubType.NONE, EyeShadowPanel.class);
        settle();
        assertEquals(1, ((android.widget.ViewFlipper) panel.getView().findViewById(R.id.toolView)).getDisplayedChild()); // MORE
        tapItem(panel, R.id.paletteRecyclerView, 1); // item 0 is "no eye shadow"
        assertEquals("sbc1", StatusManager.getInstance().getDataEditCenter().getEyeShadow().getPaletteGuid());
        panel.getView().findViewById(R.id.room_tab_pattern).performClick();
        tapItem(panel, R.id.patternRecyclerView, 0);
        assertEquals("sb1", StatusManager.getInstance().getDataEditCenter().getEyeShadow().getPatternGuid());
    }

    /**
     * From the app's start to the edit screen: the eyelashes list's first tile (the photo's own lashes) reads Original, and the
     * built-in lipstick texture's tile shows its picture and its name.
     */
    @Test
    public void eyelashesFirstTileReadsOriginalAndBuiltinTextureTileHasItsPicture() throws Exception {
        EditViewActivity activity = openFromStart();
        EyelashesPanel lashes = enter(BeautyMode.EYE_LASHES, ItemSubType.NONE, EyelashesPanel.class);
        settle();
        assertTrue(shows(UnitsJobsTest.itemView(lashes.getView().findViewById(R.id.itemGridView), 0), activity.getString(R.string.common_original)));

        LipstickPanel lipstick = enter(BeautyMode.LIP_STICK, ItemSubType.NONE, LipstickPanel.class); // the screen is left on its first panel
        settle();
        pickBuiltinStyle(lipstick); // an earlier test's brands stay listed
        lipstick.getView().findViewById(R.id.room_tab_texture).performClick();
        RecyclerView textures = lipstick.getView().findViewById(R.id.patternGridView);
        View texture = UnitsJobsTest.itemView(textures, ((ItemListAdapter<?, ?>) textures.getAdapter()).indexOfGuid("patten_lipstick_03"));
        assertNotNull(((android.widget.ImageView) texture.findViewById(R.id.pattern_item_image)).getDrawable());
        assertEquals("Classic", ((TextView) texture.findViewById(R.id.camera_lipstick_pattern_text)).getText().toString());
    }

    /** The view is, or holds, a text view showing this text. */
    private static boolean shows(View view, String text) {
        boolean found = view instanceof TextView && text.contentEquals(((TextView) view).getText());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** With built-in data alone, the eye shadow's palette browser ("+") lists the category's palettes; a tap there puts that palette on. */
    @Test
    public void paletteBrowserPutsOnAPalette() throws Exception {
        importTemplate("shadows", "<template><pattern guid=\"sb1\" feature=\"EYE_SHADOW\" sku_guid=\"\">"
                + "<palettes><palette_guid>sbc1</palette_guid><palette_guid>sbc2</palette_guid></palettes></pattern>"
                + "<palette guid=\"sbc1\" feature=\"EYE_SHADOW\" sku_guid=\"\" color=\"806040,C0A080,402030\"/>"
                + "<palette guid=\"sbc2\" feature=\"EYE_SHADOW\" sku_guid=\"\" color=\"604080,A080C0,302040\"/></template>");
        EyeShadowPanel panel = open(BeautyMode.EYE_SHADOW, ItemSubType.NONE, EyeShadowPanel.class);
        settle();
        panel.getView().findViewById(R.id.openPaletteBrowserBtn).performClick();
        settle();
        RecyclerView browser = panel.getView().findViewById(R.id.paletteBrowser).findViewById(R.id.theGridView);
        int palette = ((ItemListAdapter<?, ?>) browser.getAdapter()).indexOfGuid("sbc2");
        UnitsJobsTest.itemView(browser, palette).performClick();
        settle();
        assertEquals("sbc2", StatusManager.getInstance().getDataEditCenter().getEyeShadow().getPaletteGuid());
    }

    /** The eye liner panel starts on the downloaded SKU; tapping its colour puts it in the session. */
    @Test
    public void eyelinerPanelAppliesItsSelection() throws Exception {
        downloadSku(server, "E1", "eye_line", "EYE_LINES", "EP1", "EC1", "203040");

        EyelinerPanel panel = open(BeautyMode.EYE_LINES, ItemSubType.NONE, EyelinerPanel.class);
        settle();
        tapItem(panel, R.id.colorGridView, 1);
        DataEditCenter.DataEditItem eyeliner = StatusManager.getInstance().getDataEditCenter().getCurrentItem();
        assertEquals("EC1", eyeliner.getPaletteGuid());
        assertEquals(0xFF203040, eyeliner.getPrimaryColor().getColor());
    }

    /** The eye colour panel starts on the downloaded SKU; tapping its lens pattern (after "none") puts it in the session. */
    @Test
    public void eyeColorPanelAppliesItsSelection() throws Exception {
        downloadSku(server, "C1", "eye_contact", "EYE_CONTACT", "CP1", "CC1", "3060A0");

        EyeColorPanel panel = open(BeautyMode.EYE_CONTACT, ItemSubType.NONE, EyeColorPanel.class);
        settle();
        tapItem(panel, R.id.patternGridView, 1);
        DataEditCenter.EditSession eyeColor = StatusManager.getInstance().getDataEditCenter().getSession();
        assertEquals("CP1", eyeColor.getPatternGuid());
        assertEquals("CC1", eyeColor.getPaletteGuid());
        assertEquals(0xFF3060A0, eyeColor.getColors().get(0).getColor());
    }

    /**
     * The eyebrow panel starts on the downloaded SKU; tapping its brow shape (style tab) puts it, in the SKU's colour, in the
     * eyebrow setting. (A colour tapped first, from "none", is not recorded: the unit's pattern stays empty and
     * saveMakeupState refuses an empty pattern.)
     */
    @Test
    public void eyebrowPanelAppliesItsSelection() throws Exception {
        downloadSku(server, "W1", "eye_brow", "EYE_BROW", "WP1", "WC1", "402010");

        EyebrowsPanel panel = open(BeautyMode.EYE_BROW, ItemSubType.NONE, EyebrowsPanel.class);
        settle();
        panel.getView().findViewById(R.id.room_tab_pattern).performClick();
        tapItem(panel, R.id.patternGridView, 1);
        DataEditCenter.MakeupSetting eyebrow = StatusManager.getInstance().getDataEditCenter().getSetting();
        assertEquals("WP1", eyebrow.getPatternGuid());
        assertEquals("WC1", eyebrow.getPaletteGuid());
        assertEquals(0xFF402010, eyebrow.getPrimaryColor().getColor());
    }

    /** The hair dye panel starts on the downloaded SKU; tapping its colour puts it in the hair dye edit. */
    @Test
    public void hairDyePanelAppliesItsSelection() throws Exception {
        downloadSku(server, "H1", "hair_dye", "HAIR_DYE", "HP1", "HC1", "802010");

        HairDyePanel panel = open(BeautyMode.HAIR_DYE, ItemSubType.NONE, HairDyePanel.class);
        settle();
        tapItem(panel, R.id.colorGridView, 1);
        DataEditCenter.HairDyeEditData hairDye = StatusManager.getInstance().getDataEditCenter().getHairDyeData();
        assertEquals("HC1", hairDye.getPaletteGuid());
        assertEquals(0xFF802010, hairDye.getPrimaryColor().getColor());
    }

    /** With built-in hair dye data, the built-in style opens on its two colours list, and a palette tapped there is put on. */
    @Test
    public void builtinHairDyeTwoColoursPutsOnAPalette() throws Exception {
        importTemplate("hair", "<template><pattern guid=\"hb1\" feature=\"HAIR_DYE\" sku_guid=\"\">"
                + "<palettes><palette_guid>hbc1</palette_guid><palette_guid>hbc2</palette_guid></palettes></pattern>"
                + "<palette guid=\"hbc1\" feature=\"HAIR_DYE\" sku_guid=\"\" color=\"802010\"/>"
                + "<palette guid=\"hbc2\" feature=\"HAIR_DYE\" sku_guid=\"\" color=\"802010,E0A060\"/></template>");
        HairDyePanel panel = open(BeautyMode.HAIR_DYE, ItemSubType.NONE, HairDyePanel.class);
        settle();
        pickBuiltinStyle(panel); // an earlier test's brands stay listed
        RecyclerView styles = panel.getView().findViewById(R.id.perfectStylePaletteList); // the built-in style opens on its two colours
        tapItem(panel, R.id.perfectStylePaletteList, ((ItemListAdapter<?, ?>) styles.getAdapter()).indexOfGuid("hbc2"));
        UnitsJobsTest.await(() -> "hbc2".equals(StatusManager.getInstance().getDataEditCenter().getHairDyeData().getPaletteGuid()));
    }

    /** The face contour panel starts on the downloaded SKU; tapping its pattern puts the contour in the session. */
    @Test
    public void faceContourPanelAppliesItsSelection() throws Exception {
        downloadSku(server, "K1", "face_contour_pattern", "FACE_CONTOUR", "KP1", "KC1", "F0D0C0,806040"); // highlight, contour

        FaceContourPanel panel = open(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR, FaceContourPanel.class); // as the menu's contour item
        settle();
        tapItem(panel, R.id.patternRecyclerView, 1);
        DataEditCenter.ColorEditItem contour = StatusManager.getInstance().getDataEditCenter().getContourItem();
        assertEquals("KP1", contour.getPatternGuid());
        assertEquals("KC1", contour.getPaletteGuid());
    }

    /**
     * A contour pattern picked (in the SKU's first palette), the face contour panel's Color tab lists the SKU's palettes; tapping
     * the second puts it on. (The SKU of faceContourPanelAppliesItsSelection with a second item.)
     */
    @Test
    public void faceContourColorTabPutsOnAPalette() throws Exception {
        downloadSku(server, "K1", "face_contour_pattern", "FACE_CONTOUR", "KP1,KP2", "KC1,KC2", "F0D0C0,806040");

        FaceContourPanel panel = open(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR, FaceContourPanel.class);
        settle();
        tapItem(panel, R.id.patternRecyclerView, 1);
        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getContourItem() != null
                && "KC1".equals(StatusManager.getInstance().getDataEditCenter().getContourItem().getPaletteGuid()));
        panel.getView().findViewById(R.id.room_tab_color).performClick();
        RecyclerView palettes = panel.getView().findViewById(R.id.paletteRecyclerView);
        FaceContourPaletteAdapter adapter = (FaceContourPaletteAdapter) palettes.getAdapter();
        int second = 0;
        while (!"KC2".equals(adapter.getItem(second).getPalette().getGuid())) second++;
        tapItem(panel, R.id.paletteRecyclerView, second);
        UnitsJobsTest.await(() -> "KC2".equals(StatusManager.getInstance().getDataEditCenter().getContourItem().getPaletteGuid()));
        assertEquals("KP1", StatusManager.getInstance().getDataEditCenter().getContourItem().getPatternGuid());
    }

    /**
     * With built-in contour data alone, the face contour panel lists its patterns; its Color tab shows the palettes' slots
     * after the reset slot, and a slot's tap puts that palette on.
     */
    @Test
    public void builtinContourColorTabPutsOnAPalette() throws Exception {
        String pattern = "<pattern_mask><mask src=\"mask.png\" position=\"contour\"/></pattern_mask>"
                + "<palettes><palette_guid>kbc1</palette_guid><palette_guid>kbc2</palette_guid></palettes></pattern>";
        importTemplate("contour", "<template><pattern guid=\"kb1\" feature=\"FACE_CONTOUR\" sku_guid=\"\">" + pattern
                + "<palette guid=\"kbc1\" feature=\"FACE_CONTOUR\" sku_guid=\"\" color=\"F0D0C0,806040\"/>"
                + "<palette guid=\"kbc2\" feature=\"FACE_CONTOUR\" sku_guid=\"\" color=\"F8E0D0,604030\"/></template>");
        FaceContourPanel panel = open(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR, FaceContourPanel.class);
        settle();
        tapItem(panel, R.id.patternRecyclerView, 1); // item 0 is "none"
        panel.getView().findViewById(R.id.room_tab_color).performClick();
        ViewGroup slots = (ViewGroup) ((ViewGroup) panel.getView().findViewById(R.id.chooserWidgets)).getChildAt(0);
        assertTrue(slots.isShown());
        slots.getChildAt(2).findViewById(R.id.colorChooserCover).performClick();
        UnitsJobsTest.await(() -> "kbc2".equals(StatusManager.getInstance().getDataEditCenter().getContourItem().getPaletteGuid()));
    }

    /** With the colour picker on for the contour SKU, dragging its brightness bar puts the custom colour on the contour's palette. */
    @Test
    public void faceContourPickerPutsOnACustomColour() throws Exception {
        downloadSku(server, "K1", "face_contour_pattern", "FACE_CONTOUR", "KP1", "KC1", "F0D0C0,806040");
        SkuDownloader.ColorPickerSkuDownloader.applyConfigAsync(new SkuDownloader.ColorPickerSkuDownloader.ColorPickerConfig
                .ColorPickerConfigBuilder().setEnabled(true).setSkuIds(Arrays.asList("K1")).build()).blockingAwait();
        try {
            openScreen();
            FaceContourPanel panel = enter(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR, FaceContourPanel.class);
            settle();
            tapItem(panel, R.id.patternRecyclerView, 1);
            adjustBrightness(panel, 64); // the highlight's (240, 208, 192) -> (64, 55, 51)
            FaceContourPaletteAdapter adapter = (FaceContourPaletteAdapter) ((RecyclerView) panel.getView().findViewById(R.id.paletteRecyclerView)).getAdapter();
            YMKPrimitiveData.ColorSample sample = (YMKPrimitiveData.ColorSample) adapter.getItem(adapter.getSelectedPosition()).getPalette().getData();
            assertEquals(0xFF403733, sample.getColors().get(0).getColor());
        } finally {
            SkuDownloader.ColorPickerSkuDownloader.resetConfig();
        }
    }

    /** Tapping a blush colour (after the "none" cell) puts its palette, colour and pattern in the edit session. */
    @Test
    public void blushPanelAppliesAColour() throws Exception {
        downloadSku(server, "B1", "blush", "BLUSH", "BP1", "BC1", "F06080");

        BlushPanel panel = open(BeautyMode.BLUSH, ItemSubType.NONE, BlushPanel.class);
        settle();
        tapItem(panel, R.id.colorGridView, 1);
        UnitsJobsTest.await(() -> "BC1".equals(StatusManager.getInstance().getDataEditCenter().getBlush().getPaletteGuid()));
        DataEditCenter.DataEditItem blush = StatusManager.getInstance().getDataEditCenter().getBlush();
        assertEquals("BC1", blush.getPaletteGuid());
        assertEquals("BP1", blush.getPatternGuid());
        assertEquals(0xFFF06080, blush.getPrimaryColor().getColor());
    }

    /**
     * Tapping an earrings pattern (after the "none" cell) puts the earrings of that pattern in the edit session; the Color tab
     * lists its colours (masks), and a tap puts that colour on.
     */
    @Test
    public void earringsPanelPutsOnAPatternAndAColour() throws Exception {
        importTemplate("earrings", "<template><pattern guid=\"E1\" feature=\"EARRINGS\"><pattern_mask>"
                + "<mask src=\"m1.png\"/><mask src=\"m2.png\"/></pattern_mask></pattern></template>");
        EarringsPanel panel = open(BeautyMode.EARRINGS, ItemSubType.NONE, EarringsPanel.class);
        settle();
        tapItem(panel, R.id.patternRecyclerView, 1);
        UnitsJobsTest.await(() -> panel.getEditCenter().getEarrings() != null
                && "E1".equals(panel.getEditCenter().getEarrings().getPatternGuid()));

        panel.getView().findViewById(R.id.room_tab_color).performClick();
        tapItem(panel, R.id.colorRecyclerView, 1);
        assertTrue(Stylist.getInstance().getMask("E1").getPath().endsWith("m2.png"));
    }

    /**
     * A wig style with two colours, imported as a downloaded template is, is put on the photo in its first colour; the Color tab's
     * second colour puts that colour on; "no wig" takes it off.
     */
    @Test
    public void wigPanelPutsOnAStyleAndAColourAndNoneTakesItOff() throws Exception {
        importTemplate("wig-1", WIG_STYLE);
        WigPanel panel = open(BeautyMode.WIG, ItemSubType.NONE, WigPanel.class);
        RecyclerView styles = panel.getView().findViewById(R.id.patternGridView);
        UnitsJobsTest.await(() -> styles.getAdapter() != null && styles.getAdapter().getItemCount() == 2);
        tapItem(panel, R.id.patternGridView, 1); // item 0 is "no wig"

        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getWig() != null);
        DataEditCenter.DataEditItem wig = StatusManager.getInstance().getDataEditCenter().getWig();
        assertEquals("wig-1", wig.getPatternGuid());
        assertEquals("wig-c1", wig.getPaletteGuid());

        panel.getView().findViewById(R.id.room_tab_color).performClick();
        tapItem(panel, R.id.colorGridView, 1);
        UnitsJobsTest.await(() -> "wig-c2".equals(StatusManager.getInstance().getDataEditCenter().getWig().getPaletteGuid()));

        styles.findViewHolderForAdapterPosition(0).itemView.performClick(); // "no wig" takes the wig off
        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getWig() == null);
    }

    /** An eyelash style with one colour, imported as a downloaded template is, picked in the eyelashes list is held in the session. */
    @Test
    public void eyelashesPanelPutsOnAStyle() throws Exception {
        importTemplate("lash-1", "<template><pattern guid=\"lash-1\" feature=\"EYE_LASHES\" sku_guid=\"\">"
                + "<palettes><palette_guid>lash-c1</palette_guid></palettes></pattern>"
                + "<palette guid=\"lash-c1\" feature=\"EYE_LASHES\" sku_guid=\"\" color=\"101010\"/></template>");
        EyelashesPanel panel = open(BeautyMode.EYE_LASHES, ItemSubType.NONE, EyelashesPanel.class);
        settle();
        tapItem(panel, R.id.itemGridView, 1); // item 0 is "no eyelashes"

        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getEyeLashes() != null
                && "lash-1".equals(StatusManager.getInstance().getDataEditCenter().getEyeLashes().getPatternGuid()));
        assertEquals("lash-c1", StatusManager.getInstance().getDataEditCenter().getEyeLashes().getPaletteGuid());
    }

    /** On the eyelashes tab (the mascara tab hidden), the slider sets the intensity of the style put on, which stays on. */
    @Test
    public void eyelashesSliderSetsTheStylesIntensity() throws Exception {
        eyelashesPanelPutsOnAStyle();
        EyelashesPanel panel = (EyelashesPanel) screen.get().getSupportFragmentManager().findFragmentById(R.id.editViewPanel);
        letGo(screen.get(), slider(panel), 30);
        assertEquals("lash-1", StatusManager.getInstance().getDataEditCenter().getEyeLashes().getPatternGuid());
        assertEquals(30, (int) StatusManager.getInstance().getDataEditCenter().getEyeLashes().getIntensity());
    }

    /**
     * In the colour picker mode (SkuDownloader.ColorPickerSkuDownloader's config, which names the SKUs whose colours may be
     * adjusted) the panels that the screen's makeup menu opens offer the picker: the lipstick panel (the screen's first) holds its
     * buttons; its and the blush panel's adjust button opens the picker, and dragging its brightness bar puts the custom colour in
     * the edit session (the lipstick's through the Stylist), while the picker's store keeps the colour it started from, for a reset.
     */
    @Test
    public void colorPickerAppliesACustomColour() throws Exception {
        serveSku(server, "Brand", "L1", "lipstick", "LIP_STICK", "LP1", "LC1", "C03040"); // the lipstick test's, downloaded at the same start
        serveSku(server, "Brand", "E1", "eye_line", "EYE_LINES", "EP1", "EC1", "203040"); // the eye liner test's
        downloadSku(server, "B1", "blush", "BLUSH", "BP1", "BC1", "F06080"); // the blush test's SKU: the panel lists one
        awaitDownload(server, "L1", "LP1");
        awaitDownload(server, "E1", "EP1");
        SkuDownloader.ColorPickerSkuDownloader.applyConfigAsync(new SkuDownloader.ColorPickerSkuDownloader.ColorPickerConfig
                .ColorPickerConfigBuilder().setEnabled(true).setSkuIds(Arrays.asList("B1", "L1", "E1")).build()).blockingAwait();
        try {
            openScreen();
            LipstickPanel lipstick = enter(BeautyMode.LIP_STICK, ItemSubType.NONE, LipstickPanel.class);
            View slider = lipstick.getView().findViewById(R.id.seek_bar_unit_1);
            UnitsJobsTest.await(() -> slider.getVisibility() == View.INVISIBLE); // its colours listed, none chosen
            assertNotNull("the picker's buttons", lipstick.getView().findViewById(R.id.editingNewColorPickerCloseButton));
            tapItem(lipstick, R.id.colorGridView, 1);
            settle();
            adjustBrightness(lipstick, 96); // (192, 48, 64) -> (96, 24, 32)
            assertEquals(0xFF601820, StatusManager.getInstance().getDataEditCenter().getLipstickItem().getPrimaryColor().getColor());
            BlushPanel panel = enter(BeautyMode.BLUSH, ItemSubType.NONE, BlushPanel.class);
            settle();
            tapItem(panel, R.id.colorGridView, 1);
            adjustBrightness(panel, 120); // half of the brightest component: (240, 96, 128) -> (120, 48, 64)
            assertEquals(0xFF783040, StatusManager.getInstance().getDataEditCenter().getBlush().getPrimaryColor().getColor());
            assertEquals(0xFFF06080, CustomColorStore.getInstance().getEntry("BC1").getColors().get(0).getColor());
            EyelinerPanel eyeliner = enter(BeautyMode.EYE_LINES, ItemSubType.NONE, EyelinerPanel.class);
            settle();
            tapItem(eyeliner, R.id.colorGridView, 1);
            adjustBrightness(eyeliner, 32); // (32, 48, 64) -> (16, 24, 32)
            assertEquals(0xFF101820, StatusManager.getInstance().getDataEditCenter().getCurrentItem().getPrimaryColor().getColor());
        } finally {
            SkuDownloader.ColorPickerSkuDownloader.resetConfig();
        }
    }

    /** A face paint pattern picked is shown: the screen's picture becomes the styled one. */
    @Test
    public void facePaintPatternIsShown() throws Exception {
        importPattern("art-1", BeautyMode.FACE_ART);
        FacePaintPanel panel = open(BeautyMode.FACE_ART, ItemSubType.NONE, FacePaintPanel.class);
        settle();
        ViewBuffer shown = ViewEngine.getInstance().getCachedBuffer(StatusManager.getInstance().getImageId());
        tapItem(panel, R.id.patternRecyclerView, 1);
        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getEditData() != null
                && Arrays.asList("art-1").equals(StatusManager.getInstance().getDataEditCenter().getEditData().getPatternNames()));
        settle();
        assertNotSame(shown, ViewEngine.getInstance().getCachedBuffer(StatusManager.getInstance().getImageId()));
    }

    /** The blush intensity slider, shown for a picked colour, is back once the colour picker opened from its adjust button is closed. */
    @Test
    public void blushSliderIsBackAfterThePickerCloses() throws Exception {
        downloadSku(server, "B1", "blush", "BLUSH", "BP1", "BC1", "F06080");
        SkuDownloader.ColorPickerSkuDownloader.applyConfigAsync(new SkuDownloader.ColorPickerSkuDownloader.ColorPickerConfig
                .ColorPickerConfigBuilder().setEnabled(true).setSkuIds(Arrays.asList("B1")).build()).blockingAwait();
        try {
            openScreen();
            BlushPanel panel = enter(BeautyMode.BLUSH, ItemSubType.NONE, BlushPanel.class);
            settle();
            tapItem(panel, R.id.colorGridView, 1);
            View slider = panel.getView().findViewById(R.id.seek_bar_unit_1);
            assertEquals(View.VISIBLE, slider.getVisibility());
            panel.getView().findViewById(R.id.editingNewColorPickerAdjustButton).performClick();
            assertEquals(View.INVISIBLE, slider.getVisibility()); // under the picker
            panel.getView().findViewById(R.id.picker_close_btn).performClick();
            assertEquals(View.VISIBLE, slider.getVisibility());
        } finally {
            SkuDownloader.ColorPickerSkuDownloader.resetConfig();
        }
    }

    /**
     * A panel's Manual opens the manual page in the panel's place (the panel hidden); its Close leaves fine-tune mode, which
     * brings the panel back and the photo's Undo, which takes the colour off.
     */
    @Test
    public void manualThenCloseLeavesUndoWorking() throws Exception {
        downloadSku(server, "B1", "blush", "BLUSH", "BP1", "BC1", "F06080");
        EditViewActivity activity = openScreen();
        BlushPanel panel = enter(BeautyMode.BLUSH, ItemSubType.NONE, BlushPanel.class);
        settle();
        tapItem(panel, R.id.colorGridView, 1);
        View undo = activity.findViewById(R.id.topToolBarUndoBtn);
        UnitsJobsTest.await(undo::isEnabled);

        panel.getView().findViewById(R.id.editingManualButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof FineTuneToolBar);
        assertEquals(View.GONE, panel.getView().getVisibility());
        assertTrue(activity.isFineTuneMode());

        activity.findViewById(R.id.editingActionBarCloseButton).performClick();
        settle();
        assertFalse(activity.isFineTuneMode());
        assertEquals(panel, activity.getSupportFragmentManager().findFragmentById(R.id.editViewPanel));
        assertEquals(View.VISIBLE, panel.getView().getVisibility());
        UnitsJobsTest.await(undo::isEnabled);
        undo.performClick();
        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getBlush() == null
                || !"BC1".equals(StatusManager.getInstance().getDataEditCenter().getBlush().getPaletteGuid()));
    }

    /**
     * Blush picked twice, then Manual, then Apply: the second pick stays on (Apply saved the stylist's edits, which no panel
     * had handed it), and Undo / Redo step back to the photo before the picks and forth to the second pick.
     */
    @Test
    public void manualThenApplyKeepsTheLastPick() throws Exception {
        downloadSku(server, "B1", "blush", "BLUSH", "BP1,BP2", "BC1,BC2", "F06080");
        EditViewActivity activity = openScreen();
        BlushPanel panel = enter(BeautyMode.BLUSH, ItemSubType.NONE, BlushPanel.class);
        settle();
        tapItem(panel, R.id.colorGridView, 1);
        tapItem(panel, R.id.colorGridView, 2);
        panel.getView().findViewById(R.id.editingManualButton).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.editingActionBarApplyButton).performClick();
        settle();
        assertEquals("BC2", blushPalette());
        activity.findViewById(R.id.topToolBarUndoBtn).performClick(); // to the picks' step
        settle();
        activity.findViewById(R.id.topToolBarUndoBtn).performClick();
        settle();
        assertFalse("BC2".equals(blushPalette())); // the photo before the picks
        activity.findViewById(R.id.topToolBarRedoBtn).performClick();
        settle();
        assertEquals("BC2", blushPalette());
    }

    private static String blushPalette() {
        DataEditCenter.DataEditItem blush = StatusManager.getInstance().getDataEditCenter().getBlush();
        return blush == null ? null : blush.getPaletteGuid();
    }

    /** The hair dye's Manual opens its manual page (brush sizes, brush / eraser, Close and Apply) in the panel's place; its Close closes it. */
    @Test
    public void hairDyeManualOpensItsPage() throws Exception {
        downloadSku(server, "H1", "hair_dye", "HAIR_DYE", "HP1", "HC1", "802010");
        HairDyePanel panel = open(BeautyMode.HAIR_DYE, ItemSubType.NONE, HairDyePanel.class);
        settle();
        tapItem(panel, R.id.colorGridView, 1);

        panel.getView().findViewById(R.id.editingManualButton).performClick();
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertEquals(5, ((ViewGroup) page.findViewById(R.id.panelHairDyeBrushSizeGroup)).getChildCount());
        assertFalse(panel.getView().isShown()); // the panel's controls are not under the page's brush bars
        page.findViewById(R.id.editingActionBarCloseButton).performClick();
        settle();
        assertFalse(page.isShowing());
        assertTrue(panel.getView().isShown());
    }

    /** Opens the panel's colour picker (its adjust button shows for a SKU the config names) and drags its brightness bar to the value. */
    private static void adjustBrightness(Fragment panel, int brightness) throws InterruptedException {
        View adjust = panel.getView().findViewById(R.id.editingNewColorPickerAdjustButton);
        assertEquals(View.VISIBLE, adjust.getVisibility()); // the config names the SKU
        adjust.performClick();
        SeekBar bar = panel.getView().findViewById(R.id.cpBasicBrightnessSeekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, brightness, true);
        drag.onStopTrackingTouch(bar);
        settle();
    }

    /** The server offers a SKU of one item (its pattern and one-colour palette); the app downloads it at start. */
    public static void downloadSku(AppServer server, String skuGuid, String type, String feature, String itemGuid, String paletteGuid, String color) throws Exception {
        downloadSku(server, "Brand", skuGuid, type, feature, itemGuid, paletteGuid, color);
    }

    /** The same, the SKU of the given brand. */
    public static void downloadSku(AppServer server, String brand, String skuGuid, String type, String feature, String itemGuid, String paletteGuid, String color) throws Exception {
        serveSku(server, brand, skuGuid, type, feature, itemGuid, paletteGuid, color);
        PlainPanelsTest.startAndDownload(null); // the app's start, once an earlier test's download has ended
        awaitDownload(server, skuGuid, itemGuid.split(",")[0]);
    }

    /** The start's download of the server's SKU has ended: an earlier test's copy (another server's) stays listed until it is replaced. */
    public static void awaitDownload(AppServer server, String skuGuid, String itemGuid) throws InterruptedException {
        UnitsJobsTest.await(() -> String.valueOf(SkuManager2.getInstance().getSku(skuGuid, true).getContentZipUri()).startsWith(server.url())
                && !SkuManager2.getInstance().getItemName(skuGuid, itemGuid, true).isEmpty());
    }

    /** The server keeps that SKU; the app downloads it at its next start. Items and palettes may be lists ("P1,P2", "C1,C2"): an item each. */
    public static void serveSku(AppServer server, String brand, String skuGuid, String type, String feature, String itemGuid, String paletteGuid, String color) throws Exception {
        JsonObject sku = new JsonObject();
        sku.addProperty("skuGUID", skuGuid);
        sku.addProperty("type", type);
        sku.addProperty("vendor", brand);
        sku.addProperty("name", "Velvet");
        sku.addProperty("lastModified", 5);
        sku.addProperty("endDate", 4102444800000L);
        boolean contour = "FACE_CONTOUR".equals(feature);
        if (contour) sku.addProperty("subType", "contour"); // the contour panel lists contour SKUs alone
        String[] items = itemGuid.split(","), palettes = paletteGuid.split(",");
        String itemsJson = "", template = "";
        for (int i = 0; i < items.length; i++) {
            itemsJson += (i > 0 ? "," : "") + "{\"itemGUID\":\"" + items[i] + "\",\"name\":\"Ivory\"}";
            template += "<pattern guid=\"" + items[i] + "\" feature=\"" + feature + "\" sku_guid=\"" + skuGuid + "\">"
                    + (contour ? "<pattern_mask><mask src=\"mask.png\" position=\"contour\"/></pattern_mask>" : "") // a contour pattern paints the contour
                    + "<palettes><palette_guid>" + palettes[i] + "</palette_guid></palettes></pattern>"
                    + "<palette guid=\"" + palettes[i] + "\" feature=\"" + feature + "\" sku_guid=\"" + skuGuid + "\" color=\"" + color + "\"/>";
        }
        sku.add("items", JsonParser.parseString("[" + itemsJson + "]"));
        PlainPanelsTest.serveZip(server, sku, "contentZipUrl", "contentZipMd5", "makeup_template.xml", "<template>" + template + "</template>");
        PlainPanelsTest.serveZip(server, sku, "imageZipUrl", "imageZipMd5", "thumb.png", "png");
        PlainPanelsTest.serveZip(server, sku, "dfpUrl", "dfpZipMd5", "dfp.txt", "none");
        server.put("skus", sku);
    }

    /**
     * From the app's start to the edit screen's contour: a pattern picked, Undo takes it off and Redo puts it back (the panel's
     * preview of the undone step saved a step of its own, which dropped the redo step). So for an eyebrow shape: Redo gives
     * the panel the brow of the redone step (its restore read no eyebrow from the step); a colour tapped before any shape, Undo
     * then Redo leave the Color and Pattern lists whole (the restore took the panel's "none" setting for an empty product).
     */
    @Test
    public void contourUndoThenRedoPutsThePatternBack() throws Exception {
        serveSku(server, "Brand", "W1", "eye_brow", "EYE_BROW", "WP1", "WC1", "402010");
        downloadSku(server, "K1", "face_contour_pattern", "FACE_CONTOUR", "KP1", "KC1", "F0D0C0,806040");
        awaitDownload(server, "W1", "WP1");
        EditViewActivity activity = openFromStart();
        FaceContourPanel panel = enter(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR, FaceContourPanel.class);
        settle();
        tapItem(panel, R.id.patternRecyclerView, 1);
        UnitsJobsTest.await(() -> "KP1".equals(savedContour()));
        undoThenRedo(activity);
        UnitsJobsTest.await(() -> "KP1".equals(savedContour()));
        assertEquals("KP1", StatusManager.getInstance().getDataEditCenter().getContourItem().getPatternGuid());

        EyebrowsPanel eyebrows = enter(BeautyMode.EYE_BROW, ItemSubType.NONE, EyebrowsPanel.class);
        settle();
        tapItem(eyebrows, R.id.colorGridView, 1); // a colour before any shape: Undo / Redo keep both lists (the SKU's items)
        undoThenRedo(activity);
        UnitsJobsTest.await(() -> !BeautifierManager.getInstance().isTaskRunning());
        settle();
        RecyclerView colours = eyebrows.getView().findViewById(R.id.colorGridView);
        assertEquals("Color list after Redo", 2, colours.getAdapter().getItemCount());
        tapItem(eyebrows, R.id.colorGridView, 1);
        assertEquals(1, ((ItemListAdapter<?, ?>) colours.getAdapter()).getSelectedPosition());
        eyebrows.getView().findViewById(R.id.room_tab_pattern).performClick();
        assertEquals("Pattern list after Redo", 2, ((RecyclerView) eyebrows.getView().findViewById(R.id.patternGridView)).getAdapter().getItemCount());
        tapItem(eyebrows, R.id.patternGridView, 1);
        UnitsJobsTest.await(() -> savedStep().getSetting() != null);
        undoThenRedo(activity);
        assertEquals("WP1", savedStep().getSetting().getPatternGuid());
        assertEquals("WP1", eyebrows.getEditCenter().getSetting().getPatternGuid());
        endPhotoSession();
    }

    /** From the app's start, the edit screen on a picked photo, open on its first panel (lipstick). */
    private EditViewActivity openFromStart() throws Exception {
        screen = EditViewFlowTest.openEditScreenController();
        EditViewActivity activity = screen.get();
        UnitsJobsTest.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof LipstickPanel);
        return activity;
    }

    /** The picked photo's session ends (with the app's process on a device), so a later test's screen opens on its own photo. */
    private static void endPhotoSession() throws InterruptedException {
        settle();
        StatusManager.getInstance().clearImageStates();
    }

    private static String savedContour() {
        DataEditCenter.ColorEditItem contour = savedStep().getContourItem();
        return contour == null ? null : contour.getPatternGuid();
    }

    /** Undo, which must leave Redo on, then Redo. */
    private static void undoThenRedo(EditViewActivity activity) throws InterruptedException {
        View undo = activity.findViewById(R.id.topToolBarUndoBtn), redo = activity.findViewById(R.id.topToolBarRedoBtn);
        UnitsJobsTest.await(undo::isEnabled);
        undo.performClick();
        settle();
        UnitsJobsTest.await(() -> !BeautifierManager.getInstance().isTaskRunning());
        settle();
        assertTrue("Redo after Undo", redo.isEnabled());
        redo.performClick();
        settle();
    }

    /**
     * From the app's start to the edit screen's earrings, a hat put on first: an earring picked, Undo then Redo puts it back on;
     * None then takes it off the saved photo (the step the photo saves) and the engine's, and it stays off once the panel is
     * left. Back on the panel, its list holds the earring again, which goes on; the hat stays on throughout.
     */
    @Test
    public void earringsNoneTakesTheEarringOffTheSavedPhoto() throws Exception {
        importTemplate("earrings", "<template><pattern guid=\"E1\" feature=\"EARRINGS\"><pattern_mask>"
                + "<mask src=\"m1.png\"/><mask src=\"m2.png\"/></pattern_mask></pattern></template>");
        importTemplate("hat", "<template><pattern guid=\"T1\" feature=\"HAT\"><pattern_mask><mask src=\"t1.png\"/></pattern_mask></pattern></template>");
        EditViewActivity activity = openFromStart();
        HatPanel hat = enter(BeautyMode.HAT, ItemSubType.NONE, HatPanel.class);
        settle();
        tapItem(hat, R.id.patternRecyclerView, 1);
        UnitsJobsTest.await(() -> "T1".equals(savedHat()));
        EarringsPanel panel = enter(BeautyMode.EARRINGS, ItemSubType.NONE, EarringsPanel.class);
        settle();
        tapItem(panel, R.id.patternRecyclerView, 1);
        UnitsJobsTest.await(() -> "E1".equals(savedEarring()));
        undoThenRedo(activity);
        UnitsJobsTest.await(() -> "E1".equals(savedEarring()));
        assertNotNull(VenusHelper.getInstance().getLeftEarring());

        tapItem(panel, R.id.patternRecyclerView, 0); // None
        UnitsJobsTest.await(() -> !BeautifierManager.getInstance().isTaskRunning());
        settle();
        assertNull(savedEarring());
        assertNull(VenusHelper.getInstance().getLeftEarring());
        enter(BeautyMode.BLUSH, ItemSubType.NONE, BlushPanel.class);
        settle();
        assertNull(savedEarring());
        assertNull(VenusHelper.getInstance().getLeftEarring());
        EarringsPanel again = enter(BeautyMode.EARRINGS, ItemSubType.NONE, EarringsPanel.class);
        settle();
        tapItem(again, R.id.patternRecyclerView, 1);
        UnitsJobsTest.await(() -> "E1".equals(savedEarring()));
        assertEquals("T1", savedHat());
        endPhotoSession();
    }

    /**
     * From the app's start to the edit screen: an earring, a hat, then another earring; Undo lists the first earring's colours
     * again (the restore's colour load was never subscribed).
     */
    @Test
    public void earringsUndoListsTheColoursOfTheEarringBack() throws Exception {
        importTemplate("earrings-u", "<template><pattern guid=\"U2\" feature=\"EARRINGS\"><pattern_mask><mask src=\"m1.png\"/>"
                + "<mask src=\"m2.png\"/></pattern_mask></pattern><pattern guid=\"U3\" feature=\"EARRINGS\"><pattern_mask>"
                + "<mask src=\"n1.png\"/><mask src=\"n2.png\"/><mask src=\"n3.png\"/></pattern_mask></pattern></template>");
        importTemplate("hat", "<template><pattern guid=\"T1\" feature=\"HAT\"><pattern_mask><mask src=\"t1.png\"/></pattern_mask></pattern></template>");
        EditViewActivity activity = openFromStart();
        EarringsPanel panel = enter(BeautyMode.EARRINGS, ItemSubType.NONE, EarringsPanel.class);
        settle();
        int last = ((RecyclerView) panel.getView().findViewById(R.id.patternRecyclerView)).getAdapter().getItemCount() - 1;
        tapItem(panel, R.id.patternRecyclerView, last - 1); // U2 and U3 come last, after earlier tests' earrings
        UnitsJobsTest.await(() -> "U2".equals(savedEarring()));
        tapItem(enter(BeautyMode.HAT, ItemSubType.NONE, HatPanel.class), R.id.patternRecyclerView, 1);
        UnitsJobsTest.await(() -> "T1".equals(savedHat()));
        panel = enter(BeautyMode.EARRINGS, ItemSubType.NONE, EarringsPanel.class);
        settle();
        tapItem(panel, R.id.patternRecyclerView, last);
        UnitsJobsTest.await(() -> "U3".equals(savedEarring()));
        View undo = activity.findViewById(R.id.topToolBarUndoBtn);
        UnitsJobsTest.await(undo::isEnabled);
        undo.performClick();
        UnitsJobsTest.await(() -> "U2".equals(savedEarring()) && !BeautifierManager.getInstance().isTaskRunning());
        settle();
        RecyclerView colours = panel.getView().findViewById(R.id.colorRecyclerView);
        assertEquals("Colour list after Undo", 2, colours.getAdapter().getItemCount());
        endPhotoSession();
    }

    /** The saved step's hat, if one is on. */
    private static String savedHat() {
        return itemOn(savedStep().getHat());
    }

    /** The saved step's earring, if one is on. */
    private static String savedEarring() {
        return itemOn(savedStep().getEarrings());
    }

    /** The accessory's item when it is on (shown, with an item), else null. */
    private static String itemOn(DataEditCenter.DataEditCenterSettings accessory) {
        return !DataEditCenter.isShown(accessory) || accessory.getPatternGuid().isEmpty() ? null : accessory.getPatternGuid();
    }

    /** The edits of the photo's saved step. */
    private static DataEditCenter savedStep() {
        return StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditCenter();
    }

}
