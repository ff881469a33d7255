/*
 * Dumps a 3×2 view buffer to a file, loads it back and compares every pixel with the source. The
 * test then hands the loaded buffer to ViewEngine under id -7, reads it back, releases it, and
 * checks that a file that does not exist loads as null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;

/** History steps swap their engine images out to dump files and back. */
@RunWith(RobolectricTestRunner.class)
public class DumpFileManagerTest {

    @Test
    public void dumpedImageComesBackAndShowsForItsImage() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // One blue pixel among red ones means the pixel comparison also checks positions, not just
        // colours.
        bitmap.setPixel(1, 1, Color.BLUE);
        ViewBuffer buffer = new ViewBuffer(bitmap);

        String folder = RuntimeEnvironment.getApplication().getFilesDir() + "/session_global";
        String path = DumpFileManager.dump(buffer, folder);
        assertNotNull(path);
        ViewBuffer loaded = DumpFileManager.loadFromFile(path, true);
        assertEquals(3, loaded.getWidth());
        assertEquals(2, loaded.getHeight());
        assertArrayEquals(buffer.getSession().getPixels(), loaded.getSession().getPixels());

        // The negative id -7 keeps this buffer apart from any photo id the engine might already
        // hold.
        ViewEngine.getInstance().putBuffer(-7L, loaded);
        // The loaded buffer is unlocked before the engine hands it back out through getBuffer.
        loaded.unlock();
        assertEquals(Color.BLUE, ViewEngine.getInstance().getBuffer(-7L, 1.0, null).getBitmap().getPixel(1, 1));
        ViewEngine.getInstance().releaseImage(-7L);
        // After releaseImage, the engine is expected to have no buffer for -7.
        assertNull(ViewEngine.getInstance().getBuffer(-7L));
        // A path that names no file is expected to load as null.
        assertNull(DumpFileManager.loadFromFile(folder + "/missing", false));
    }
}
