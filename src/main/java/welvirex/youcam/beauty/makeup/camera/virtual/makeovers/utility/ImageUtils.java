package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;

/**
 * Bitmap helpers of the export and share pages.
 */
public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * The part of the source inside rect (all of it when rect is empty or outside), turned by the
     * orientation and, when mirror is set, flipped left to right. With recycleSource the source is
     * recycled once a new bitmap holds the result.
     */
    public static Bitmap cropAndRotate(Bitmap source, Rect rect, UIImageOrientation orientation, boolean recycleSource, boolean mirror) {
        final Rect area = new Rect(0, 0, source.getWidth(), source.getHeight());
        if (rect.isEmpty() || !area.intersect(rect)) {
            area.set(0, 0, source.getWidth(), source.getHeight());
        }
        final Matrix matrix = new Matrix();
        matrix.postRotate(90 * orientation.ordinal());
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        final Bitmap result = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height(), matrix, true);
        if (recycleSource && result != source) {
            source.recycle();
        }
        return result;
    }
}
