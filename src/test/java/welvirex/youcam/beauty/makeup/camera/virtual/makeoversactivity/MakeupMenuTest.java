package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.SkinSmoothPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes.EyelashesPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.lipstick.LipstickPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.MakeupMenuBottomToolbar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu.MenuGroup;

/** The edit screen's makeup menu: a group tap shows its features, a feature tap opens its panel. */
@RunWith(RobolectricTestRunner.class)
public class MakeupMenuTest extends WithAppServer {
    @Test
    public void groupTapShowsItsFeaturesAndAFeatureTapOpensItsPanel() throws Exception {
        EditViewActivity edit = EditViewFlowTest.openEditScreen();
        Fragment menu = edit.getSupportFragmentManager().findFragmentById(R.id.bottomToolBar);
        assertTrue(menu instanceof MakeupMenuBottomToolbar);
        RecyclerView list = findRecycler(menu.getView());
        // The screen enters its first panel (lipstick), the mouth group expanded.
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof LipstickPanel);
        layout(list);

        // The face group (skin smoothen is its first sub item) expands in the mouth group's place.
        list.findViewHolderForAdapterPosition(groupPosition(list, MakeupMode.FACE)).itemView.performClick();
        ShadowLooper.idleMainLooper();
        layout(list);
        int face = groupPosition(list, MakeupMode.FACE);
        assertTrue("the face group expands", list.getAdapter().getItemCount() > face + 1
                && !(((FlexibleAdapter<?>) list.getAdapter()).getItem(face + 1) instanceof MenuGroup));

        list.findViewHolderForAdapterPosition(face + 1).itemView.performClick();
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof SkinSmoothPanel);
        assertEquals(BeautyMode.SKIN_SMOOTHER, StatusManager.getInstance().getBeautyMode());
        assertEquals(MakeupMode.FACE, StatusManager.getInstance().getMakeupMode());
    }

    @Test
    public void eyelashesItemOpensEyelashesPanel() throws Exception {
        EditViewActivity edit = EditViewFlowTest.openEditScreen();
        MakeupMenuBottomToolbar menu = (MakeupMenuBottomToolbar) edit.getSupportFragmentManager().findFragmentById(R.id.bottomToolBar);
        menu.enterMode(MakeupMode.EYE, BeautyMode.EYE_LASHES);
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) instanceof EyelashesPanel);
        assertEquals(BeautyMode.EYE_LASHES, StatusManager.getInstance().getBeautyMode());
    }

    private static int groupPosition(RecyclerView list, MakeupMode mode) {
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            if (adapter.getItem(position) instanceof MenuGroup && ((MenuGroup) adapter.getItem(position)).getMakeupMode() == mode) {
                return position;
            }
        }
        return -1;
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2160, 200);
    }

    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
