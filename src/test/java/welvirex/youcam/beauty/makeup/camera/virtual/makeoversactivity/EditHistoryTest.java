/*
 * Downloads a lipstick SKU from the test server, opens the edit screen on its first panel
 * (lipstick) and picks a colour. It then checks the top bar's save, undo and redo buttons and
 * StatusManager's edit data through a compare press, an undo and a redo. StatusManager and
 * ViewEngine are singletons shared by every step, so the steps must run in this order. Each change
 * finishes asynchronously, so the test waits with UnitsJobsTest.await before checking results.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.EditPanelsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.lipstick.LipstickPanel;

/** The edit screen's history: the top bar's save, undo and redo, and the compare button, after a panel edit. */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, as EditPanelsTest's: the SKU the test downloads at start is found in the app's database.
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity")
public class EditHistoryTest extends WithAppServer {
    /**
     * A lipstick pick on the first panel enables save and undo; the compare button, held, shows the
     * photo before it; undo takes it off and redo puts it back (the top bar's buttons).
     */
    @Test
    public void lipstickPickIsComparedUndoneAndRedone() throws Exception {
        // The palette guid LC1 given here is the one the lipstick item reports after the pick and
        // again after the redo.
        EditPanelsTest.downloadSku(server, "L1", "lipstick", "LIP_STICK", "LP1", "LC1", "C03040");
        EditViewActivity edit = EditViewFlowTest.openEditScreen();
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof LipstickPanel);
        Fragment panel = edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel);
        View save = edit.findViewById(R.id.topToolBarSaveBtn);
        View undo = edit.findViewById(R.id.topToolBarUndoBtn);
        View redo = edit.findViewById(R.id.topToolBarRedoBtn);
        // Nothing has been edited yet, so save starts disabled.
        assertFalse(save.isEnabled());
        RecyclerView colors = panel.getView().findViewById(R.id.colorGridView);
        // The colour grid's adapter is set after the panel appears, so the test waits for it
        // before taking an item.
        UnitsJobsTest.await(() -> colors.getAdapter() != null);
        // The pick's render ends asynchronously; save and undo are enabled only after it, hence
        // the wait on save.
        UnitsJobsTest.itemView(colors, 1).performClick();
        UnitsJobsTest.await(save::isEnabled);
        assertTrue(undo.isEnabled());
        StatusManager status = StatusManager.getInstance();
        assertEquals("LC1", status.getDataEditCenter().getLipstickItem().getPaletteGuid());

        View compare = edit.findViewById(R.id.editingCompareButton);
        // Only the down event is sent, so the button stays held while the shown buffer is checked.
        compare.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        ViewBuffer before = status.getCurrentImageState().getBeforeState().getViewEngineState();
        // assertSame compares identity: the viewer must show the before state's own buffer, not a
        // copy.
        assertSame("the photo before the lipstick is shown", before, edit.getPanZoomViewer().getShownBuffer());
        compare.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_UP, 1f, 1f, 0));
        // After the up event, the viewer shows the engine's cached buffer for image 1, the id the
        // picker was given in openEditScreen.
        assertSame(ViewEngine.getInstance().getCachedBuffer(1L), edit.getPanZoomViewer().getShownBuffer());
        // Releases the before buffer fetched above once the checks no longer need it.
        before.unlock();

        undo.performClick();
        UnitsJobsTest.await(redo::isEnabled);
        // Undoing the only edit leaves nothing more to undo, so undo turns off as redo turns on.
        assertFalse(undo.isEnabled());
        assertFalse("the lipstick is off", status.getDataEditCenter().getAppliedEffects().contains(BeautyMode.LIP_STICK));
        redo.performClick();
        UnitsJobsTest.await(undo::isEnabled);
        // Redo restores the same palette the pick applied.
        assertEquals("LC1", status.getDataEditCenter().getLipstickItem().getPaletteGuid());
    }

}
