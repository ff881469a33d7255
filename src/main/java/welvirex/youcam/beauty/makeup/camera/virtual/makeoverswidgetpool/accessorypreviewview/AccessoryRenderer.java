/*
 * Scales the accessory image by the placement's b() value and centres it, drawing straight into
 * the target bitmap.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.accessorypreviewview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

/** Draws an accessory's image onto the photo: at its placement's scale, centred on the photo. */
public final class AccessoryRenderer {
    private AccessoryRenderer() {
    }

    public static void draw(Bitmap canvasBitmap, Bitmap bitmap, DataEditCenter.DataEditCenterSettings item) {
        if (bitmap == null) {
            // Without an image, the canvas bitmap is left unchanged.
            return;
        }
        final float scale = item.getPlacement().b();
        final Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The translation comes after the scale, so it is in canvas pixels: a 200 px wide image at
        // scale 0.5 on a 1000 px canvas is shifted (1000 - 100) / 2 = 450.
        matrix.postTranslate((canvasBitmap.getWidth() - bitmap.getWidth() * scale) / 2f,
                (canvasBitmap.getHeight() - bitmap.getHeight() * scale) / 2f);
        new Canvas(canvasBitmap).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
