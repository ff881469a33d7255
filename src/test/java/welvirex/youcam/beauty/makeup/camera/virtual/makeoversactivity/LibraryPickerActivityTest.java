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

@RunWith(RobolectricTestRunner.class)
public class LibraryPickerActivityTest {

    @Test
    public void chosenPhotoOpensTheEditScreen() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LibraryPickerActivity.class)
                .putExtra(LibraryPickerActivity.EXTRA_STATE, new LibraryPickerActivity.State("editView"))
                .putExtra("SourceType", "launcher");
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, start).setup().get();

        picker.onPhotoSelected(7L);

        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getPackage().getName() + ".EditViewActivity", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_FINISH_ALL_ACTIVITIES", false));
        assertEquals("launcher", next.getStringExtra("SourceType"));
        assertTrue(picker.isFinishing());
    }
}
