package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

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
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.MakeupMenuBottomToolbar;

/** The edit screen's makeup menu: a group tap shows its features, a feature tap opens its panel. */
@RunWith(RobolectricTestRunner.class)
public class MakeupMenuTest extends WithAppServer {
    @Test
    public void groupTapShowsItsFeaturesAndAFeatureTapOpensItsPanel() throws Exception {
        EditViewActivity edit = EditViewFlowTest.openEditScreen();
        Fragment menu = edit.getSupportFragmentManager().findFragmentById(R.id.bottomToolBar);
        assertTrue(menu instanceof MakeupMenuBottomToolbar);
        RecyclerView list = findRecycler(menu.getView());
        layout(list);
        int before = list.getAdapter().getItemCount();

        // Items: looks button, mouth group, face group (skin smoothen is its first sub item).
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        layout(list);
        assertTrue("the face group expands", list.getAdapter().getItemCount() > before);

        list.findViewHolderForAdapterPosition(3).itemView.performClick();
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
