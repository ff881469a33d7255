/*
 * Robolectric tests that drive the live makeup camera through the app's real start: each test sets
 * the launch setting, imports a makeup template or serves SKUs, opens the camera with openCamera,
 * opens a panel with tapCategory, clicks an item and then checks the LiveLookManager singleton.
 * The launch setting must be set before openCamera, because it decides which strip the camera
 * shows: new Object[0] gives the consultation strip of categories, and null gives the tabs with
 * the looks panel first. Effects that land later are waited for with UnitsJobsTest.await or by
 * idling the main looper. installTemplate, openCamera and tapCategory are static so other panel
 * tests can reuse them, as MultiBrandPanelsTest does.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest.layOut;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import appserver.AppServer;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewFlowTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SplashActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.EditPanelsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.HairDyePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.lipstick.LipstickPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.MakeupMenuBottomToolbar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.DefaultCategoryPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraJobTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl.LiveCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.EyelinerLivePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.HairLivePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveFoundationPanel;

/** The live camera's category panels, opened from the camera the launcher's tile starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePanelsTest {

    /**
     * Imports one foundation palette and expects the colour grid to hold two cells; the imported
     * palette is at position 1, the cell after "none" as the other tests name position 0.
     */
    @Test
    public void liveMakeupPanelAppliesThePickedColour() throws IOException {
        // Consultation mode: the camera's strip lists each makeup category.
        QuickLaunchPreferenceHelper.setLaunchSetting(new Object[0]);
        // The color attribute is six hex digits: C08060 is expected back from the engine as
        // 0xFFC08060, the same red, green and blue with an opaque alpha byte.
        installTemplate("<palette guid=\"foundation-1\" feature=\"SKIN_TONER\" color=\"C08060\" intensity=\"40\"/>");
        // The template goes in before the camera opens, so the database already holds the palette
        // when the foundation panel is built from it.
        FragmentActivity camera = openCamera();

        // tapCategory returns whatever fragment sits in cameraPanelContainer after the tap, so
        // this check proves the foundation label opened the foundation panel.
        Fragment panel = tapCategory(camera, LiveCategory.FOUNDATION);
        assertTrue(panel instanceof LiveFoundationPanel);
        GridView colors = panel.getView().findViewById(R.id.colorListView);
        assertEquals(2, colors.getAdapter().getCount());
        // getChildAt needs laid-out children; tapCategory lays the camera out before it returns,
        // so child 1 exists here.
        colors.performItemClick(colors.getChildAt(1), 1, 0);

        // The assertions follow the click with no wait, so this test counts on the palette being
        // set on the shared engine during the click itself.
        LiveLookManager engine = LiveLookManager.getInstance();
        assertEquals("foundation-1", engine.getPaletteGuid(BeautyMode.SKIN_TONER));
        YMKPrimitiveData.Color applied = engine.getColor(BeautyMode.SKIN_TONER);
        assertEquals(0xFFC08060, applied.getColor());
    }

    /** The live eyeliner (no eyeliner SKU) puts its pattern on by the pattern's guid. */
    @Test
    public void liveEyelinerPutsOnThePatternByItsGuid() throws IOException {
        QuickLaunchPreferenceHelper.setLaunchSetting(new Object[0]);
        // One pattern and one palette of the same feature; clicking colour cell 1 is expected to
        // put on the pattern by its own guid, liner-1, not the palette's.
        installTemplate("<pattern guid=\"liner-1\" feature=\"EYE_LINES\" sku_guid=\"\" thumbnail=\"liner.png\"/>"
                + "<palette guid=\"liner-c\" feature=\"EYE_LINES\" color=\"102030\"/>");
        // The camera is not kept because nothing after the panel needs it.
        Fragment panel = tapCategory(openCamera(), LiveCategory.EYE_LINER);
        assertTrue(panel instanceof EyelinerLivePanel);
        GridView colors = panel.getView().findViewById(R.id.colorListView);
        colors.performItemClick(colors.getChildAt(1), 1, 0);
        assertEquals("liner-1", LiveLookManager.getInstance().getPatternGuid(BeautyMode.EYE_LINES));
    }

    /** The live hair colour's try-out event tells of the hair colour's edit, not of the foundation put on before it. */
    @Test
    // A sandbox of its own: the foundation palette it imports would join the next test's foundation list in a shared one.
    @Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup")
    public void liveHairColourTryoutIsNotTheFoundations() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(new Object[0]);
        // A foundation palette and a hair palette, so one test can put the foundation on first and
        // then edit the hair colour.
        installTemplate("<palette guid=\"foundation-1\" feature=\"SKIN_TONER\" color=\"C08060\" intensity=\"40\"/>"
                + "<palette guid=\"hair-1\" feature=\"HAIR_DYE\" color=\"802010\"/>");
        FragmentActivity camera = openCamera();
        GridView foundations = tapCategory(camera, LiveCategory.FOUNDATION).getView().findViewById(R.id.colorListView);
        // Puts the foundation on before the hair edit, so a try-out event that reported the
        // earlier edit would carry foundation-1.
        foundations.performItemClick(foundations.getChildAt(1), 1, 0);
        assertEquals("foundation-1", LiveLookManager.getInstance().getPaletteGuid(BeautyMode.SKIN_TONER));

        Fragment panel = tapCategory(camera, LiveCategory.HAIR_COLOR);
        assertTrue(String.valueOf(panel), panel instanceof HairLivePanel);
        GridView colours = panel.getView().findViewById(R.id.colorListView);
        colours.performItemClick(colours.getChildAt(1), 1, 0);
        // A one-element array lets the lambda below keep the event it found, since a lambda can
        // only capture effectively final locals.
        JsonObject[] tryout = new JsonObject[1];
        // The assignment inside the condition both keeps the latest haircam try-out and ends the
        // wait once one has reached the analytics sink.
        UnitsJobsTest.await(() -> (tryout[0] = lastTryout(camera, "haircam")) != null);
        // Passes when the event carries no palette_guid, or one other than foundation-1; the
        // event's JSON is the failure message.
        assertTrue(tryout[0].toString(), !tryout[0].has("palette_guid") || !"foundation-1".equals(tryout[0].get("palette_guid").getAsString()));
    }

    /** The hair colour of a picked look, a palette of the look's own, is listed in the live hair colour panel. */
    @Test
    // A sandbox of its own: the look it imports would join the next test's looks list in a shared one.
    @Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template")
    public void liveHairColoursListThePickedLooksColour() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(new Object[0]);
        // The look's hair effect names palette look-hair, which has no feature attribute of its
        // own and two colours.
        installTemplate("<look guid=\"hair-look\" name=\"Auburn\"><effect feature=\"HAIR_DYE\" palette=\"look-hair\" intensity=\"60\"/></look>"
                + "<palette guid=\"look-hair\" color=\"802010,A04020\"/>");
        FragmentActivity camera = openCamera();
        RecyclerView looks = tapCategory(camera, LiveCategory.LOOKS).getView().findViewById(R.id.liveLooksRecyclerView);
        // Idling the looper and laying out binds the looks' view holders; otherwise
        // findViewHolderForAdapterPosition can return null.
        ShadowLooper.idleMainLooper();
        layOut(camera);
        // indexOfKey finds the look's position by its guid, so the test does not depend on where
        // the adapter puts the look.
        looks.findViewHolderForAdapterPosition(((EffectAdapter<?>) looks.getAdapter()).indexOfKey("hair-look")).itemView.performClick();
        // Applying a look finishes after the click returns, so the test waits until the engine
        // reports the look's hair palette.
        UnitsJobsTest.await(() -> "look-hair".equals(LiveLookManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE)));

        GridView colours = tapCategory(camera, LiveCategory.HAIR_COLOR).getView().findViewById(R.id.colorListView);
        // The grid may still be without an adapter or stale right after the tap, so the count of
        // two is awaited, not asserted at once.
        UnitsJobsTest.await(() -> colours.getAdapter() != null && colours.getAdapter().getCount() == 2); // "none" and the look's
    }

    /** The parameters of the last try-out event of the page that reached the analytics sink, or null. */
    private static JsonObject lastTryout(Context context, String page) {
        // has("page") is checked before get("page"), because Gson's get returns null for a missing
        // member and getAsString would then fail.
        return UnitsJobsTest.lastEventParams(context, event -> "YMK_Tryout".equals(event.get("event").getAsString())
                && event.getAsJsonObject("params").has("page") && page.equals(event.getAsJsonObject("params").get("page").getAsString()));
    }

    /**
     * Imports one look whose lipstick effect points at a palette in the same template, then checks
     * that picking it sets both the look guid and the lipstick palette.
     */
    @Test
    public void looksPanelAppliesThePickedLook() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(new Object[0]);
        installTemplate("<look guid=\"look-1\" name=\"Rose\"><effect feature=\"LIP_STICK\" palette=\"lip-1\" intensity=\"60\"/></look>"
                + "<palette guid=\"lip-1\" feature=\"LIP_STICK\" color=\"D02040\"/>");
        FragmentActivity camera = openCamera();

        Fragment panel = tapCategory(camera, LiveCategory.LOOKS);
        assertTrue(panel instanceof LooksPanel);
        ShadowLooper.idleMainLooper();
        layOut(camera);
        RecyclerView looks = panel.getView().findViewById(R.id.liveLooksRecyclerView);
        // Two rows for one imported look; position 1 is the look clicked below.
        assertEquals(2, looks.getAdapter().getItemCount());
        looks.findViewHolderForAdapterPosition(1).itemView.performClick();

        LiveLookManager engine = LiveLookManager.getInstance();
        // Polls at most 100 times with 20 ms sleeps, about two seconds, while the look guid is
        // still empty; idling the looper each pass runs results posted to the main thread. If it
        // never changes, the assertion below fails.
        for (int wait = 0; wait < 100 && engine.getLookGuid().isEmpty(); wait++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("look-1", engine.getLookGuid());
        assertEquals("lip-1", engine.getPaletteGuid(BeautyMode.LIP_STICK));
    }

    /** A look picked after another takes off the makeup of the first that it has none of. */
    @Test
    public void looksPanelTakesOffWhatTheNextLookHasNot() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(new Object[0]);
        // full-look has lipstick and blush, lip-look lipstick alone; both share the full-lip
        // palette, so only the blush differs between them.
        installTemplate("<look guid=\"full-look\" name=\"Full\"><effect feature=\"LIP_STICK\" palette=\"full-lip\" intensity=\"60\"/>"
                + "<effect feature=\"BLUSH\" palette=\"full-blush\" intensity=\"60\"/></look>"
                + "<look guid=\"lip-look\" name=\"Lips\"><effect feature=\"LIP_STICK\" palette=\"full-lip\" intensity=\"60\"/></look>"
                + "<palette guid=\"full-lip\" feature=\"LIP_STICK\" color=\"D02040\"/><palette guid=\"full-blush\" feature=\"BLUSH\" color=\"E08080\"/>");
        FragmentActivity camera = openCamera();
        Fragment panel = tapCategory(camera, LiveCategory.LOOKS);
        ShadowLooper.idleMainLooper();
        layOut(camera);
        RecyclerView looks = panel.getView().findViewById(R.id.liveLooksRecyclerView);
        // The cast to EffectAdapter gives indexOfKey, used to find each look's row by guid.
        EffectAdapter<?> adapter = (EffectAdapter<?>) looks.getAdapter();
        LiveLookManager engine = LiveLookManager.getInstance();

        looks.findViewHolderForAdapterPosition(adapter.indexOfKey("full-look")).itemView.performClick();
        UnitsJobsTest.await(() -> "full-look".equals(engine.getLookGuid()));
        // Confirms the first look did put blush on, so the later check shows it was taken off and
        // not just never applied.
        assertEquals("full-blush", engine.getPaletteGuid(BeautyMode.BLUSH));
        looks.findViewHolderForAdapterPosition(adapter.indexOfKey("lip-look")).itemView.performClick();
        UnitsJobsTest.await(() -> "lip-look".equals(engine.getLookGuid()));
        // Switching to lip-look must disable BLUSH, the feature lip-look has no effect for.
        assertTrue("the first look's blush is off", !engine.isEnabled(BeautyMode.BLUSH));
    }

    /** A makeup panel's close button closes it: the makeup tab's feature list is back. */
    @Test
    public void closeButtonShowsTheFeatureList() {
        // With a null launch setting the camera shows tabs, not the consultation strip, so panels
        // are reached through the makeup tab.
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        FragmentActivity camera = openCamera();
        // The tab is found by its label upper-cased, the form the assertion expects the tab to
        // display.
        LiveCameraJobTest.click(camera, R.id.categoryRecyclerView, camera.getString(R.string.bottomToolBarTab_MAKEUP).toUpperCase());
        LiveCameraJobTest.click(camera, R.id.cameraPanelContainer, camera.getString(LiveCategory.EYE_LINER.getTextId()));
        Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof EyeLinerPanel);
        panel.getView().findViewById(R.id.livePanelCloseBtnContainer).performClick();
        // The close click commits a fragment change that only runs when the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof DefaultCategoryPanel);
    }

    /** The looks panel the camera opens on: its close button shows the makeup tab's feature list, the makeup tab marked. */
    @Test
    public void looksPanelCloseShowsTheFeatureList() {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        FragmentActivity camera = openCamera();
        Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        // With a null launch setting the camera opens on LiveMakeupPanel, with no tab tapped
        // first.
        assertTrue(String.valueOf(panel), panel instanceof LiveMakeupPanel);
        panel.getView().findViewById(R.id.livePanelCloseBtnContainer).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof DefaultCategoryPanel);
        // A tap on the (marked) makeup tab keeps the list, and a feature of it opens its panel.
        LiveCameraJobTest.click(camera, R.id.categoryRecyclerView, camera.getString(R.string.bottomToolBarTab_MAKEUP).toUpperCase());
        // Opening the eyeliner panel from the list shows the list restored by the close is still
        // working, not just present.
        LiveCameraJobTest.click(camera, R.id.cameraPanelContainer, camera.getString(LiveCategory.EYE_LINER.getTextId()));
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof EyeLinerPanel);
    }

    /**
     * The edit screen's hair dye colour picker (colour picker mode, as SkuDownloader.ColorPickerSkuDownloader's config
     * names the SKU) opens the hair cam with the panel's colour: the camera puts it on once its palettes are listed.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the edit screen finds a face in the picked photo as in EditViewFlowTest
    // A sandbox of its own: the edit screen's session (its open database, the looks badge) outlives the test in a shared one.
    @Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye")
    public void editScreenHairDyeOpensTheHairCamWithItsColour() throws Exception {
        QuickLaunchPreferenceHelper.setLaunchSetting(null);
        // serveApp starts a local app server that downloads come from; the finally block stops it
        // whether the test passes or fails.
        AppServer server = AppStartTest.serveApp();
        try {
            // Serves and downloads SKU H1 of the hair dye feature, whose palette HC1 has colour
            // 802010, as the later checks read it.
            EditPanelsTest.downloadSku(server, "H1", "hair_dye", "HAIR_DYE", "HP1", "HC1", "802010");
            EditViewActivity edit = EditViewFlowTest.openEditScreen();
            UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof LipstickPanel); // its first panel
            // blockingAwait makes the colour picker config, enabled for H1 alone, take effect
            // before hair dye mode is entered.
            SkuDownloader.ColorPickerSkuDownloader.applyConfigAsync(new SkuDownloader.ColorPickerSkuDownloader.ColorPickerConfig
                    .ColorPickerConfigBuilder().setEnabled(true).setSkuIds(Collections.singletonList("H1")).build()).blockingAwait();
            ((MakeupMenuBottomToolbar) edit.getSupportFragmentManager().findFragmentById(R.id.bottomToolBar))
                    .enterMode(BeautyMode.HAIR_DYE.getMakeupMode(), BeautyMode.HAIR_DYE); // as the menu's hair dye item
            // Entering the mode swaps the panel asynchronously, so the hair dye panel is awaited
            // before its views are read.
            UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof HairDyePanel);
            View panel = edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel).getView();
            UnitsJobsTest.itemView(panel.findViewById(R.id.colorGridView), 1).performClick(); // the colour after "none"
            DataEditCenter session = StatusManager.getInstance().getDataEditCenter();
            // Waits until the edit session holds hair dye data with palette HC1, the colour the
            // camera must later receive.
            UnitsJobsTest.await(() -> session.getHairDyeData() != null && "HC1".equals(session.getHairDyeData().getPaletteGuid()));
            panel.findViewById(R.id.editingNewColorPickerAdjustButton).performClick();
            // The adjust button opens the colour picker, whose camera button starts the camera
            // activity checked next.
            panel.findViewById(R.id.picker_camera_btn).performClick();

            // Camera permission is granted here because this test does not go through openCamera,
            // which is what grants it elsewhere.
            grantCamera();
            // getNextStartedActivity takes the edit screen's started intents in order, so this is
            // the one the picker's camera button made.
            Intent toCamera = shadowOf(edit).getNextStartedActivity();
            assertEquals(CameraActivity.class.getName(), toCamera.getComponent().getClassName());
            // Colour picker mode is a special mode: the camera (having asked for the device's rating) hands its launch to the
            // splash screen, which leaves the mode and opens it again.
            Activity left = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
            shadowOf(left).getNextStartedActivity(); // the rating, which the camera that opens asks for again
            // The rating request was taken off just above, so the next intent is the hand-off to
            // the splash screen.
            Intent toSplash = shadowOf(left).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
            Activity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
            // The intent the splash screen starts is the camera's launch again, now outside colour
            // picker mode.
            CameraActivity camera = LiveCameraJobTest.startRated(shadowOf(splash).getNextStartedActivity());
            // The camera builds its panels after start, so the hair panel is awaited before the
            // colour is checked.
            UnitsJobsTest.await(() -> camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof CameraHairPanel);
            LiveLookManager engine = LiveLookManager.getInstance();
            UnitsJobsTest.await(() -> "HC1".equals(engine.getPaletteGuid(BeautyMode.HAIR_DYE)));
            // The picked colour 802010 reaches the engine as 0xFF802010, fully opaque.
            assertEquals(0xFF802010, engine.getColor(BeautyMode.HAIR_DYE).getColor());
        } finally {
            // The colour picker config is reset and the server stopped even when an assertion
            // failed, so the next test starts without them.
            SkuDownloader.ColorPickerSkuDownloader.resetConfig();
            AppStartTest.stopServing(server);
        }
    }

    /** Imports a template as a finished download does. */
    public static void installTemplate(String items) throws IOException {
        // Each call writes the same file name in the same folder; FileWriter overwrites, so the
        // file holds only this call's items.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download/test");
        folder.mkdirs();
        try (FileWriter out = new FileWriter(new File(folder, "makeup_template.xml"))) {
            out.write("<makeup>" + items + "</makeup>");
        }
        // insertTemplateToDb's result has a null error on success; any error message fails the
        // test with that message.
        assertEquals(null, PanelDataCenter.insertTemplateToDb(folder.getAbsolutePath(), "makeup_template.xml",
                YMKPrimitiveData.SourceType.DOWNLOAD, YMKDbTransaction.Source.UPDATE_MAKEUP_ITEM).getError());
    }

    /** Starts the app from its launcher, taps the makeup camera tile and opens the camera it starts. */
    static FragmentActivity openCamera() {
        Application app = RuntimeEnvironment.getApplication();
        grantCamera();
        // Marks the tutorial done so the app starts as on a later run and reaches the launcher
        // screen.
        QuickLaunchPreferenceHelper.setTutorialDone(true); // a later start
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = null;
        // Follows the app's start through up to five activities: each one built is kept, and if it
        // finishes at once the activity it started is built next. The loop stops at the first
        // activity that stays open, or at five hops.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            launcher = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            intent = launcher.isFinishing() ? shadowOf(launcher).getNextStartedActivity() : null;
        }
        // The last activity kept is taken as the launcher, whose makeup camera tile starts the
        // camera.
        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        // The tile's click may post the camera's start, so the looper is idled before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Lays the new camera out so the strip and panel views have sizes and children for the
        // taps that follow.
        layOut(camera);
        return camera;
    }

    /** The user allows the camera (and storage, location), on a device that has one. */
    private static void grantCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage and location are granted with the camera so the camera's start meets no
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The camera feature is set on the package manager as well as the permission, since a
        // device without a camera lacks it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Builds the activity named by the intent's component; asSubclass throws
            // ClassCastException when that class is not an Activity.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an AssertionError carrying the lookup's exception.
            throw new AssertionError(e);
        }
    }

    /** Taps the strip's item labelled with the category's name; returns the panel it opens. */
    static Fragment tapCategory(FragmentActivity camera, LiveCategory category) {
        RecyclerView strip = camera.findViewById(R.id.categoryRecyclerView);
        String label = camera.getString(category.getTextId());
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            // Only items scrolled into view have view holders, so each position is scrolled to and
            // laid out before it is read.
            strip.scrollToPosition(i);
            layOut(camera);
            View item = strip.findViewHolderForAdapterPosition(i).itemView;
            // The match ignores case and searches the item's whole view tree; for example an item
            // showing FOUNDATION matches the label Foundation.
            if (hasText(item, label)) {
                item.performClick();
                // The panel is swapped by a fragment change, which runs only once the looper is
                // idled, and then it is laid out.
                ShadowLooper.idleMainLooper();
                layOut(camera);
                Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
                assertNotNull(panel);
                return panel;
            }
        }
        // When no item of the strip carries the label, the test fails and names the label it
        // looked for.
        throw new AssertionError("no " + label + " in the category strip");
    }

    private static boolean hasText(View view, String text) {
        // A TextView matches on its whole text, ignoring case; a text that only contains the label
        // does not match.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return true;
        }
        // Searches the children depth first and stops at the first match; any other view without
        // the text gives false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
