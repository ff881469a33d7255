package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle;

import java.io.File;
import java.util.UUID;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;

/**
 * Moves engine images between memory and dump files, so that history steps need not all stay in
 * memory.
 */
public final class DumpFileManager {
    private DumpFileManager() {
    }

    /** Writes the buffer's image into a new file of the folder; its path, or null on failure. */
    public static String dump(ViewBuffer buffer, String folder) {
        final NativeSessionHandle session = buffer.getSession();
        if (session == null || !(new File(folder).isDirectory() || new File(folder).mkdirs())) {
            return null;
        }
        final String path = folder + "/" + UUID.randomUUID();
        return session.dumpToFile(path) ? path : null;
    }

    /**
     * The image of a dump file in a new buffer, locked once when asked (for a holder that unlocks
     * it later); null when the file can't be read.
     */
    public static ViewBuffer loadFromFile(String path, boolean lock) {
        final NativeSessionHandle session = NativeSessionHandle.loadFromFile(path);
        if (session == null) {
            return null;
        }
        final ViewBuffer buffer = new ViewBuffer(session);
        if (lock) {
            buffer.lock();
        }
        return buffer;
    }

    /** The picture of an image file (JPEG, PNG ...) in a new buffer; null when it can't be decoded. */
    public static ViewBuffer loadImageFile(String path) {
        final Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap != null ? new ViewBuffer(bitmap) : null;
    }
}
