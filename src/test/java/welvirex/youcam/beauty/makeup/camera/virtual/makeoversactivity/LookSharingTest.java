package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LookSharingActivity shares the look of the current edit session. */
@RunWith(RobolectricTestRunner.class)
public class LookSharingTest {

    /** Without an edit session there is no look to share: the screen hands on to the launcher and closes. */
    @Test
    public void withoutAnEditSessionTheScreenReturnsToTheLauncher() {
        Intent share = new Intent(RuntimeEnvironment.getApplication(), LookSharingActivity.class).putExtra("Guid", "L1");
        LookSharingActivity sharing = Robolectric.buildActivity(LookSharingActivity.class, share).setup().get();
        assertEquals(LauncherActivity.class.getName(), shadowOf(sharing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sharing.isFinishing());
    }
}
