package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.FeaturePanel;

@RunWith(RobolectricTestRunner.class)
public class EditViewActivityTest {

    @Test
    public void panelTakesThePanelAreaUntilClosed() {
        EditViewActivity activity = Robolectric.buildActivity(EditViewActivity.class).setup().get();
        TestPanel panel = new TestPanel();
        activity.replacePanel(panel).commitNow();
        assertSame(activity, panel.getEditViewActivity());
        activity.getTopToolBar().applyCurrentPanel();
        assertEquals(1, panel.commits);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editViewPanel).getVisibility());

        activity.setBottomToolBarVisibility(View.INVISIBLE);
        activity.closeToolbarPanel();
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment open = activity.getSupportFragmentManager().findFragmentById(R.id.editViewPanel);
        assertNull(open);
        assertNull(activity.getTopToolBar().getCurrentPanel());
        assertEquals(View.GONE, activity.findViewById(R.id.editViewPanel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomToolBar).getVisibility());
    }

    public static class TestPanel extends EditViewActivity.EditViewHost implements FeaturePanel {
        int commits;

        @Override
        public ListenableFuture<BeautifierTaskInfo> commit() {
            commits++;
            return Futures.immediateFuture(null);
        }
    }
}
