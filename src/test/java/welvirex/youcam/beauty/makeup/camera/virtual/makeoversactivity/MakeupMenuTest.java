/*
 * Robolectric tests that drive the edit screen's bottom makeup menu and check two things: which
 * panel fragment ends up in the editViewPanel container, and what the StatusManager singleton then
 * holds. Every test first waits for the lipstick panel, because the screen is not settled before
 * that. Only then does it tap the menu list or call the toolbar's enterMode through enter. The
 * static openEditScreen and enter helpers are also called from other test classes. StatusManager
 * state carries across steps within a test, and the After hook waits out rendering between tests.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.EditPanelsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.SkinSmoothPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.blush.BlushPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider.EyeEnlargerPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.doubleeyelid.DoubleEyelidPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facepaint.FacePaintPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes.EyelashesPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.lipstick.LipstickPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.MakeupMenuBottomToolbar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu.MenuGroup;

/** The edit screen's makeup menu: a group tap shows its features, a feature tap opens its panel. */
@RunWith(RobolectricTestRunner.class)
public class MakeupMenuTest extends WithAppServer {
    /**
     * Runs after each test and delegates to EditViewFlowTest.awaitRenders, so that anything it
     * waits on finishes before the next test starts.
     */
    @After
    public void awaitRenders() throws InterruptedException {
        EditViewFlowTest.awaitRenders();
    }

    @Test
    public void groupTapShowsItsFeaturesAndAFeatureTapOpensItsPanel() throws Exception {
        EditViewActivity edit = EditViewFlowTest.openEditScreen();
        // The menu is whatever fragment sits in the bottomToolBar container; the next assertion
        // checks its type before the list inside it is used.
        Fragment menu = edit.getSupportFragmentManager().findFragmentById(R.id.bottomToolBar);
        assertTrue(menu instanceof MakeupMenuBottomToolbar);
        // Depth-first search of the menu's view tree; it yields null if the menu holds no
        // RecyclerView.
        RecyclerView list = findRecycler(menu.getView());
        // The screen enters its first panel (lipstick), the mouth group expanded.
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof LipstickPanel);
        assertTrue("the menu shows with the panel (no quick launch)", list.isShown());
        // findViewHolderForAdapterPosition only finds holders for laid-out items, so the list gets
        // a fixed measure and layout before any item is clicked.
        layout(list);

        // The face group (skin smoothen is its first sub item) expands in the mouth group's place.
        list.findViewHolderForAdapterPosition(groupPosition(list, MakeupMode.FACE)).itemView.performClick();
        // Runs the main-thread work the group click posted, so the expansion has happened before
        // the list is laid out again.
        ShadowLooper.idleMainLooper();
        // The item set has changed, so a fresh layout is needed before any of the new sub items
        // has a view holder to click.
        layout(list);
        // Looked up again because collapsing a group listed earlier shifts positions: a group with
        // three open sub items before a face group at 4 moves the face group to 1.
        int face = groupPosition(list, MakeupMode.FACE);
        // The expansion is judged by the item right after the face group being a sub item, meaning
        // something other than a MenuGroup.
        assertTrue("the face group expands", list.getAdapter().getItemCount() > face + 1
                && !(((FlexibleAdapter<?>) list.getAdapter()).getItem(face + 1) instanceof MenuGroup));

        // Position face + 1 is the face group's first sub item, as just checked.
        list.findViewHolderForAdapterPosition(face + 1).itemView.performClick();
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof SkinSmoothPanel);
        // Both the beauty mode and the makeup mode of the shared StatusManager must follow the
        // tapped sub item.
        assertEquals(BeautyMode.SKIN_SMOOTHER, StatusManager.getInstance().getBeautyMode());
        assertEquals(MakeupMode.FACE, StatusManager.getInstance().getMakeupMode());
    }

    @Test
    public void eyelashesItemOpensEyelashesPanel() throws Exception {
        EditViewActivity edit = openEditScreen();
        // enter opens the panel directly through the toolbar, skipping the list clicks the first
        // test already covers.
        enter(edit, BeautyMode.EYE_LASHES, EyelashesPanel.class);
        assertEquals(BeautyMode.EYE_LASHES, StatusManager.getInstance().getBeautyMode());
    }

    /** The blush panel opens (its "none" chosen) with the top bar's Undo, Redo and Save on the screen. */
    @Test
    public void blushPanelKeepsUndoRedoAndSave() throws Exception {
        EditViewActivity edit = openEditScreen();
        enter(edit, BeautyMode.BLUSH, BlushPanel.class);
        // Lets posted UI work run; isShown also needs every ancestor to be visible, so each check
        // covers the whole top bar.
        ShadowLooper.idleMainLooper();
        assertTrue(edit.findViewById(R.id.topToolBarUndoBtn).isShown());
        assertTrue(edit.findViewById(R.id.topToolBarRedoBtn).isShown());
        assertTrue(edit.findViewById(R.id.topToolBarSaveBtn).isShown());
    }

    /** The eye enlarger's two-way slider (0 in its middle) records a drag. */
    @Test
    public void eyeEnlargerRecordsItsSlider() throws Exception {
        EditViewActivity edit = openEditScreen();
        EyeEnlargerPanel panel = enter(edit, BeautyMode.EYE_ENLARGER, EyeEnlargerPanel.class);
        SeekBar bar = panel.getView().findViewById(R.id.unitSeekBar);
        // The listener is taken from the shadow and called by hand, since no real touch drag runs
        // here; the three callbacks go in the order a drag gives them.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 130, true);
        drag.onStopTrackingTouch(bar);
        // Progress 130 on a slider with 0 at its middle gives 130 - 100 = 30, and the test polls
        // until the edit center reports that value.
        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getEyeEnlargerIntensity() == 30);
    }

    /** Face paint and double eyelid each keep their own pattern: a double eyelid is put on after a face paint. */
    @Test
    public void doubleEyelidAppliesAfterFacePaint() throws Exception {
        // Both patterns are imported before the screen opens, one for each mode, so each panel
        // lists its own pattern.
        EditPanelsTest.importPattern("art-1", BeautyMode.FACE_ART);
        EditPanelsTest.importPattern("lid-1", BeautyMode.DOUBLE_EYELID);
        EditViewActivity edit = openEditScreen();
        FacePaintPanel facePaint = enter(edit, BeautyMode.FACE_ART, FacePaintPanel.class);
        UnitsJobsTest.itemView(facePaint.getView().findViewById(R.id.patternRecyclerView), 1).performClick();
        // Edit data can be null at first, hence the guard; the pattern list must be exactly the
        // one face paint pattern.
        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getEditData() != null
                && Collections.singletonList("art-1").equals(StatusManager.getInstance().getDataEditCenter().getEditData().getPatternNames()));
        // An enabled Undo shows the face paint was recorded as an edit step before the double
        // eyelid panel is entered.
        UnitsJobsTest.await(edit.findViewById(R.id.topToolBarUndoBtn)::isEnabled); // the face paint is a step of the photo's history

        DoubleEyelidPanel doubleEyelid = enter(edit, BeautyMode.DOUBLE_EYELID, DoubleEyelidPanel.class);
        UnitsJobsTest.itemView(doubleEyelid.getView().findViewById(R.id.theGridView), 1).performClick();
        // Checks the double eyelid's own pattern GUID; the face paint's pattern names are not
        // looked at again.
        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getEditData() != null
                && "lid-1".equals(StatusManager.getInstance().getDataEditCenter().getEditData().getPatternGuid()));
    }

    /** The edit screen, once it has entered its first panel (lipstick). */
    static EditViewActivity openEditScreen() throws InterruptedException {
        // Same wait as in the first test: callers get the screen only once it shows the lipstick
        // panel.
        EditViewActivity edit = EditViewFlowTest.openEditScreen();
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof LipstickPanel);
        return edit;
    }

    /** Enters the feature as the menu's item does; gives the feature's panel. */
    static <T extends Fragment> T enter(EditViewActivity edit, BeautyMode feature, Class<T> panelClass) throws Exception {
        // The cast needs the bottom toolbar to be a MakeupMenuBottomToolbar; any other fragment
        // throws ClassCastException.
        MakeupMenuBottomToolbar menu = (MakeupMenuBottomToolbar) edit.getSupportFragmentManager().findFragmentById(R.id.bottomToolBar);
        // The group is taken from the feature itself, so the group and the feature passed to
        // enterMode always agree.
        menu.enterMode(feature.getMakeupMode(), feature);
        // Polls until the panel container holds an instance of the wanted class; the cast below
        // then cannot fail.
        UnitsJobsTest.await(() -> panelClass.isInstance(edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel)));
        return panelClass.cast(edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel));
    }

    private static int groupPosition(RecyclerView list, MakeupMode mode) {
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
        // Only MenuGroup items are compared, so sub items of an expanded group are skipped but
        // still counted in positions.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            if (adapter.getItem(position) instanceof MenuGroup && ((MenuGroup) adapter.getItem(position)).getMakeupMode() == mode) {
                return position;
            }
        }
        // No listed group has that mode.
        return -1;
    }

    private static void layout(RecyclerView list) {
        // EXACTLY specs fix the list at 2160 by 200 pixels, whatever its parent would give it.
        list.measure(View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2160, 200);
    }

    private static RecyclerView findRecycler(View view) {
        // The view itself counts first, so a RecyclerView root is returned without searching its
        // children.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                // Returns the first match in child order, searching each child's whole subtree
                // before the next child.
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
