package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle;

/** Turns the engine's image buffers into Android bitmaps. */
public final class ImageBufferBridge {

    private ImageBufferBridge() {
    }

    /** A new ARGB bitmap with the buffer's pixels. */
    public static Bitmap toBitmap(NativeSessionHandle buffer) {
        return Bitmap.createBitmap(buffer.getPixels(), buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
