package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

@RunWith(RobolectricTestRunner.class)
public class EditViewActivityTest {

    @Test
    public void panelTakesThePanelAreaUntilClosed() {
        EditViewActivity activity = Robolectric.buildActivity(EditViewActivity.class).setup().get();
        EditViewActivity.EditViewHost panel = new EditViewActivity.EditViewHost();
        activity.replacePanel(panel).commitNow();
        assertSame(activity, panel.getEditViewActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editViewPanel).getVisibility());

        activity.setBottomToolBarVisibility(View.INVISIBLE);
        activity.closeToolbarPanel();
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment open = activity.getSupportFragmentManager().findFragmentById(R.id.editViewPanel);
        assertNull(open);
        assertEquals(View.GONE, activity.findViewById(R.id.editViewPanel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomToolBar).getVisibility());
    }
}
