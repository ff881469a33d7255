package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.pf.common.utility.AsyncTaskBase;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau.DauPromoteChainTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaStoreAlbumsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPSubscriptionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.SharePageDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.LooksImageAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.blush.BlushPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyecolor.EyeColorPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.lipstick.LipstickPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.MakeupLooksBottomToolbar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.MakeupMenuBottomToolbar;
import widget.dialogs.AlertDialog;
import widget.dialogs.BusyIndicatorDialog;

/** The photo edit flow from the home screen: pick a photo, edit it. */
@RunWith(RobolectricTestRunner.class)
public class EditViewFlowTest extends WithAppServer {
    /**
     * From the home screen's photo makeup tile through the picker to the edit screen, once it has entered its first panel
     * (lipstick, after its face scan), which would otherwise replace a panel or toolbar the test opens before it.
     */
    public static EditViewActivity openEditScreen() throws InterruptedException {
        EditViewActivity edit = openEditScreenController().get();
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof LipstickPanel);
        return edit;
    }

    /** The same, with the screen's controller (to pause it for a screen it opens, and resume it). */
    public static ActivityController<EditViewActivity> openEditScreenController() {
        for (Activity old; (old = Globals.getInstance().getEditViewActivity()) != null; ) {
            Globals.removeActivity(old); // an earlier test's edit screen, gone with its process on a device
        }
        Robolectric.setupContentProvider(MediaStoreAlbumsTest.MediaStore.class, "media");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        launcher.onWindowFocusChanged(true); // shown, as on a device: its start work (the SKU status request) runs
        ShadowLooper.idleMainLooper();
        findInList(launcher.getWindow().getDecorView(), R.id.launcherNaturalMakeupBtn).performClick();
        Intent toPicker = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), toPicker.getComponent().getClassName());

        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, toPicker).setup().get();
        picker.onPhotoSelected(1L);
        Intent toEdit = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), toEdit.getComponent().getClassName());
        ActivityController<EditViewActivity> edit = Robolectric.buildActivity(EditViewActivity.class, toEdit).setup();
        ShadowLooper.idleMainLooper();
        return edit;
    }

    /** The renders a test started end within it (their ends come on its main looper), so a later test's edits apply. */
    @After
    public void endRenders() throws InterruptedException {
        awaitRenders();
    }

    public static void awaitRenders() throws InterruptedException {
        UnitsJobsTest.await(() -> !BeautifierManager.getInstance().isTaskRunning());
    }

    /** The home screen's tiles are header views of its list. */
    private static View findInList(View view, int id) {
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View found = adapter.getView(i, null, (ListView) view).findViewById(id);
                if (found != null) {
                    return found;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findInList(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int positionOf(LooksImageAdapter<?> adapter, String lookGuid) {
        for (int position = 0; position < adapter.getItemCount(); position++) {
            if (lookGuid.equals(adapter.getLookItem(position).getGuid())) {
                return position;
            }
        }
        return -1;
    }

    /** A look of the app's own (natural tab), imported from its template as the app does. */
    static void importLook() {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "template/L1");
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder, "makeup_template.xml"))) {
            writer.write("<template><look guid=\"L1\" name=\"Red\"><effect feature=\"LIP_STICK\" pattern=\"P1\""
                    + " palette=\"C1\" intensity=\"80\"/></look><pattern guid=\"P1\" feature=\"LIP_STICK\"><pattern_mask>"
                    + "<mask src=\"m1.png\"/></pattern_mask><palettes><palette_guid>C1</palette_guid></palettes></pattern>"
                    + "<palette guid=\"C1\" feature=\"LIP_STICK\" color=\"ff0000\"/></template>");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        assertNull(PanelDataCenter.insertTemplateToDb(folder.getPath(), "makeup_template.xml",
                YMKPrimitiveData.SourceType.DEFAULT, YMKDbTransaction.Source.ADD_SKU_TEMPLATE).getError());
    }

    /** The edit screen shows the picked photo and, its faces scanned, opens the first panel (lipstick). */
    @Test
    public void pickedPhotoOpensTheEditScreen() throws InterruptedException {
        EditViewActivity edit = openEditScreen();
        assertNotNull(edit.getTopToolBar());
        assertTrue(edit.findViewById(R.id.editViewPanel) != null);
        // The viewer draws the picked photo (the view engine's buffer of it), fitted in.
        UnitsJobsTest.layOut(edit);
        Canvas canvas = new Canvas();
        edit.getPanZoomViewer().draw(canvas);
        Bitmap photo = ViewEngine.getInstance().getCachedBuffer(1L).getBitmap();
        assertTrue(shadowOf(canvas).getDescription(), shadowOf(canvas).getDescription().startsWith(shadowOf(photo).getDescription() + " transformed"));
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof LipstickPanel);
    }

    /** The picked photo is edited (a feature panel, a look) and saved to the share page with its file on disk. */
    @Test
    public void pickedPhotoIsEditedAndSavedToTheSharePage() throws Exception {
        importLook();
        EditViewActivity edit = openEditScreen();
        StatusManager status = StatusManager.getInstance();
        assertEquals(1L, status.getImageId());
        assertNotNull("the photo is the session's first state", status.getCurrentImageState().getSessionState());

        // A feature panel opens on the photo's session (as the makeup menu opens it).
        edit.replacePanel(new EyeColorPanel()).commitNow();
        assertTrue(edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof EyeColorPanel);

        applyLook(edit);

        View save = edit.findViewById(R.id.topToolBarSaveBtn);
        UnitsJobsTest.await(save::isEnabled);
        assertTrue("the edit can be saved", save.isEnabled());
        assertTrue("Save is on the screen", save.isShown());
        save.performClick();
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentByTag("SharePageDialog") != null);
        assertTrue(edit.getSupportFragmentManager().findFragmentByTag("SharePageDialog") instanceof SharePageDialog);
        assertTrue("the saved photo is on disk", new File(Globals.getInstance().getLastExport()).isFile());

        // The share page's before/after card opens the collage dialog on the app's classic template.
        SharePageDialog share = (SharePageDialog) edit.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the screen's click guard lets one click a moment through
        share.getView().findViewById(R.id.sharePageBeforeAfterBtn).performClick();
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog") != null);
        Fragment collage = edit.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog");
        ViewPager pages = collage.getView().findViewById(R.id.collageViewPager);
        UnitsJobsTest.await(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0);
    }

    /** Another app's request for a photo opens the picker for it; the picked photo opens the edit screen kept for such requests. */
    @Test
    public void anotherAppsPhotoRequestOpensThePickerForIt() {
        Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0);
        assertEquals(LibraryPickerActivityForIntent.class.getName(), handler.activityInfo.name);

        Robolectric.setupContentProvider(MediaStoreAlbumsTest.MediaStore.class, "media");
        request.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        LibraryPickerActivityForIntent picker = Robolectric.buildActivity(LibraryPickerActivityForIntent.class, request).setup().get();
        picker.onPhotoSelected(1L);
        assertEquals(EditViewActivityForIntent.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A web page's try-it link opens the photo-or-camera chooser; its "photo library" choice opens the
     * picker, and the chosen photo opens the edit screen on the link's SKU.
     */
    @Test
    public void tryItLinkOpensTheEditScreenOnItsSku() {
        Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action/trysku/lipstick?SkuGuid=S1"));
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0);
        Intent chooser = DauPromoteChainTest.opened(tap.setClassName(handler.activityInfo.packageName, handler.activityInfo.name));
        assertEquals(ActionSelectActivity.class.getName(), chooser.getComponent().getClassName());
        ActionSelectActivity select = Robolectric.buildActivity(ActionSelectActivity.class, chooser).setup().get();
        select.findViewById(R.id.itemPhotoLibrary).performClick();
        Intent toPicker = shadowOf(select).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), toPicker.getComponent().getClassName());

        Robolectric.setupContentProvider(MediaStoreAlbumsTest.MediaStore.class, "media");
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, toPicker).setup().get();
        picker.onPhotoSelected(1L);
        EditViewActivity edit = Robolectric.buildActivity(EditViewActivity.class, shadowOf(picker).getNextStartedActivity()).get();
        assertEquals("S1", SkuTemplateUtils.getSkuTryItUrl(edit).skuGuid);
        assertEquals("lipstick", SkuTemplateUtils.getSkuTryItUrl(edit).type);
    }

    /**
     * The server's premium collection (one look), fetched at start, is listed in the looks toolbar's
     * premium tab locked for an unpaid user: a tap on it applies nothing.
     */
    @Test
    public void premiumLookIsLockedForAnUnpaidUser() throws Exception {
        server.put("makeupItems", JsonParser.parseString("{\"id\":5,\"guid\":\"look-5\",\"categoryId\":1420059,\"lastModified\":1,\"name\":\"Gold\"}").getAsJsonObject());
        server.put("collections", JsonParser.parseString("{\"id\":\"C1\",\"payload\":{\"collectionGUID\":\"C1\",\"title\":\"Gold\","
                + "\"subItems\":[{\"guid\":\"look-5\"}]}}").getAsJsonObject());
        EditViewActivity edit = openEditScreen();
        UnitsJobsTest.await(() -> !IAPSubscriptionHelper.selectedItems().isEmpty());
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) != null);
        StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true);
        ShadowLooper.idleMainLooper();
        edit.findViewById(R.id.lookTabPremium).performClick();
        RecyclerView looks = edit.findViewById(R.id.lookRecyclerView);
        LooksImageAdapter<?> adapter = (LooksImageAdapter<?>) looks.getAdapter();
        UnitsJobsTest.await(() -> positionOf(adapter, "C1") >= 0);
        assertTrue("the premium look is locked", adapter.getLookItem(positionOf(adapter, "C1")).isLocked());

        tap(looks, positionOf(adapter, "C1"));
        ShadowLooper.idleMainLooper();
        assertNotEquals("C1", StatusManager.getInstance().getDataEditCenter().getLookGuid());
    }

    /**
     * The lipstick, opened from the makeup menu, loads; Looks is tapped while its palettes' hand-over waits on the main
     * thread, so the switch comes after it and the hand-over of the palette's colours (loaded in the background meanwhile)
     * after the switch. The load ends on a panel whose view is gone, and the looks toolbar shows. (The screen's first
     * lipstick loads while the screen starts, which a test cannot step through, hence the way round through Blush.)
     */
    @Test
    public void looksTappedWhileTheLipstickLoadsAreShown() throws Exception {
        EditViewActivity edit = openEditScreen();
        MakeupMenuBottomToolbar menu = (MakeupMenuBottomToolbar) edit.getSupportFragmentManager().findFragmentById(R.id.bottomToolBar);
        menu.enterMode(BeautyMode.BLUSH.getMakeupMode(), BeautyMode.BLUSH);
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof BlushPanel);
        menu.enterMode(BeautyMode.LIP_STICK.getMakeupMode(), BeautyMode.LIP_STICK);
        runTasksUntil(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof LipstickPanel);
        LipstickPanel lipstick = (LipstickPanel) edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel);
        runTasksUntil(() -> handOverWaiting(lipstick, "loadPaletteList"));
        StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true); // the switch waits behind the palettes' hand-over
        runTasksUntil(() -> !handOverWaiting(lipstick, "loadPaletteList")); // the palette's colours load in the background
        for (int i = 0; i < 600 && !handOverWaiting(lipstick, "loadMakeupColorsAsync"); i++) {
            Thread.sleep(50);
        }
        assertTrue("the colours' hand-over waits behind the switch", handOverWaiting(lipstick, "loadMakeupColorsAsync"));

        ShadowLooper.idleMainLooper();
        assertTrue(edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof MakeupLooksBottomToolbar);
    }

    /**
     * The makeup menu's Looks tapped as the lipstick panel appears (resumed, its lists not loaded): Looks shows, and no busy
     * indicator is left over it once the main thread is idle, past the indicator's delay (the panel's load, held by its gate
     * once the panel is gone, is disposed with the panel and closes its busy session then); a look's tile takes a tap.
     */
    @Test
    public void looksTappedAsTheLipstickAppearsLeavesNoBusyIndicator() throws Exception {
        importLook();
        EditViewActivity edit = openEditScreen();
        MakeupMenuBottomToolbar menu = (MakeupMenuBottomToolbar) edit.getSupportFragmentManager().findFragmentById(R.id.bottomToolBar);
        menu.enterMode(BeautyMode.BLUSH.getMakeupMode(), BeautyMode.BLUSH);
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof BlushPanel);
        menu.enterMode(BeautyMode.LIP_STICK.getMakeupMode(), BeautyMode.LIP_STICK);
        runTasksUntil(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof LipstickPanel
                && edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel).isResumed());
        UnitsJobsTest.itemView(menu.getView().findViewById(R.id.makeupMenu), 0).performClick(); // Looks
        awaitRenders();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // past the busy indicator's delay

        assertTrue(edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof MakeupLooksBottomToolbar);
        assertFalse("a busy indicator is left over Looks", busyIndicatorShows());
        tapLook(edit);
    }

    /** A press on a look that the list takes for a scroll (it sends the look a cancel) opens no favourite dialog. */
    @Test
    public void lookPressTakenForAScrollOpensNoFavoriteDialog() throws Exception {
        importLook();
        EditViewActivity edit = openEditScreen();
        StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true);
        ShadowLooper.idleMainLooper();
        RecyclerView looks = edit.findViewById(R.id.lookRecyclerView);
        LooksImageAdapter<?> adapter = (LooksImageAdapter<?>) looks.getAdapter();
        UnitsJobsTest.await(() -> positionOf(adapter, "L1") >= 0);
        looks.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        looks.layout(0, 0, 1080, 200);
        View look = looks.findViewHolderForAdapterPosition(positionOf(adapter, "L1")).itemView;
        look.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        look.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_CANCEL, 20f, 10f, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse("a favourite dialog shows", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()));
    }

    /** Whether a busy indicator shows over the screen. */
    public static boolean busyIndicatorShows() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof BusyIndicatorDialog && dialog.isShowing());
    }

    /** Runs the main thread's tasks one at a time until the condition holds. */
    private static void runTasksUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 20000 && !condition.getAsBoolean(); i++) {
            if (main.getNextScheduledTaskTime().isZero()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the main thread's queue holds the hand-over of the panel's background load (named by its method). */
    private static boolean handOverWaiting(LipstickPanel panel, String load) {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            for (Message message = ReflectionHelpers.getField(queue, "mMessages"); message != null;
                    message = ReflectionHelpers.getField(message, "next")) {
                Runnable callback = message.getCallback();
                if (callback != null && callback.getClass().getEnclosingClass() == AsyncTaskBase.class) {
                    Object task = ReflectionHelpers.getField(callback, "this$0");
                    Method loader = task.getClass().getEnclosingMethod();
                    if (loader != null && loader.getName().equals(load) && ReflectionHelpers.getField(task, "this$0") == panel) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void tap(RecyclerView looks, int position) {
        looks.scrollToPosition(position);
        looks.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        looks.layout(0, 0, 1080, 200);
        View look = looks.findViewHolderForAdapterPosition(position).itemView;
        look.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        look.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_UP, 10f, 10f, 0));
    }

    /** Opens the looks toolbar (as the makeup menu does) and taps the imported look L1; it is rendered on the photo. */
    static void applyLook(EditViewActivity edit) throws InterruptedException {
        StatusManager status = StatusManager.getInstance();
        status.setMakeupMode(MakeupMode.LOOKS, true);
        ShadowLooper.idleMainLooper();
        tapLook(edit);
    }

    /** Taps the imported look L1 in the open looks toolbar; it is rendered on the photo. */
    static void tapLook(EditViewActivity edit) throws InterruptedException {
        StatusManager status = StatusManager.getInstance();
        Fragment panel = edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel);
        assertTrue(panel instanceof MakeupLooksBottomToolbar);

        RecyclerView looks = edit.findViewById(R.id.lookRecyclerView);
        LooksImageAdapter<?> adapter = (LooksImageAdapter<?>) looks.getAdapter();
        UnitsJobsTest.await(() -> positionOf(adapter, "L1") >= 0);
        int position = positionOf(adapter, "L1");
        assertTrue("the imported look is listed", position >= 0);
        View slider = edit.findViewById(R.id.seek_bar_unit_looks);
        assertEquals(View.GONE, slider.getVisibility());

        tap(looks, position);
        UnitsJobsTest.await(() -> slider.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, slider.getVisibility());
        UnitsJobsTest.await(() -> status.getDataEditCenter() != null && "L1".equals(status.getDataEditCenter().getLookGuid()));
        assertEquals("the look is rendered on the photo", "L1", status.getDataEditCenter().getLookGuid());
    }
}
