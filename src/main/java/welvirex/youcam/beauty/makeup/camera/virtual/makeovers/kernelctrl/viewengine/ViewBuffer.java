package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An image the engine holds for the view: an engine session with a lock count. Each holder locks
 * it and unlocks it when done; the last unlock, or a release while no holder has it, frees the session.
 */
public class ViewBuffer {
    private NativeSessionHandle session;
    private int lockCount;

    public ViewBuffer() {
    }

    public ViewBuffer(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public ViewBuffer(NativeSessionHandle session) {
        this.session = session;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        session = new NativeSessionHandle(width, height, pixels);
    }

    /** Takes the camera frame's image (NV21: a luma plane, then interleaved V and U at half size) as ARGB. */
    public synchronized void setFrame(LiveMakeupCtrl.Frame frame) {
        final int width = frame.width;
        final int height = frame.height;
        final int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            final int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                final int luma = Math.max((frame.data[y * width + x] & 0xff) - 16, 0);
                final int uvIndex = uvRow + (x & ~1);
                final int v = (frame.data[uvIndex] & 0xff) - 128;
                final int u = (frame.data[uvIndex + 1] & 0xff) - 128;
                final int scaled = 1192 * luma;
                final int r = clamp((scaled + 1634 * v) >> 10);
                final int g = clamp((scaled - 833 * v - 400 * u) >> 10);
                final int b = clamp((scaled + 2066 * u) >> 10);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        session = new NativeSessionHandle(width, height, pixels);
    }

    private static int clamp(int channel) {
        return channel < 0 ? 0 : Math.min(channel, 255);
    }

    /** A new blank image of the size; bytesPerPixel is the engine's pixel format (4: ARGB). */
    public synchronized void allocate(long width, long height, long bytesPerPixel) {
        session = new NativeSessionHandle((int) width, (int) height);
    }

    /** Takes a copy of the other buffer's image. */
    public synchronized void copyFrom(ViewBuffer other) {
        final NativeSessionHandle source = other.getSession();
        session = source == null ? null
                : new NativeSessionHandle(source.getWidth(), source.getHeight(), source.getPixels().clone());
    }

    public synchronized NativeSessionHandle getSession() {
        return session;
    }

    public synchronized long getWidth() {
        return session != null ? session.getWidth() : 0;
    }

    public synchronized long getHeight() {
        return session != null ? session.getHeight() : 0;
    }

    public synchronized Bitmap getBitmap() {
        if (session == null) {
            return null;
        }
        return Bitmap.createBitmap(session.getPixels(), session.getWidth(), session.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** Copies the image into the bitmap, which has the buffer's size. */
    public synchronized void copyTo(Bitmap bitmap) {
        if (session != null) {
            bitmap.setPixels(session.getPixels(), 0, session.getWidth(), 0, 0, session.getWidth(), session.getHeight());
        }
    }

    public synchronized void lock() {
        lockCount++;
    }

    public synchronized void unlock() {
        if (--lockCount <= 0) {
            release();
        }
    }

    /** The caller is done with the buffer: its session is freed, unless a holder (the view engine's slot...) still has it locked. */
    public synchronized void release() {
        if (lockCount > 0) {
            return;
        }
        session = null;
        lockCount = 0;
    }

    /** Writes the image as a JPEG file; the engine's only orientation is upright. */
    public boolean saveToFile(String path, UIImageOrientation orientation) {
        final Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return false;
        }
    }
}
