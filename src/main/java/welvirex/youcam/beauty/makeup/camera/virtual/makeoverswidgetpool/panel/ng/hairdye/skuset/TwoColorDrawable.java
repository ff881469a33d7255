/*
 * Draws an oval filled with the first bitmap and then the second bitmap on top, masked by a
 * vertical gradient so the top shows the first image and the bottom the second, blended in the
 * middle band. onBoundsChange stretches both bitmaps to the bounds and builds the masked layer, so
 * the bounds must be set before draw.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.skuset;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.pf.common.utility.BitmapUtils;

import widget.drawable.BaseDrawable;

public final class TwoColorDrawable extends BaseDrawable {
    // Transparent above 45% of the height, opaque below 55%: the second bitmap fades in over the first.
    private static final int[] GRADIENT_COLORS = new int[]{0, -1};
    private static final float[] GRADIENT_POSITIONS = new float[]{0.45F, 0.55F};
    private final Paint bitmapPaint = BitmapUtils.createPaint();
    private final Paint gradientPaint = BitmapUtils.createPaint();
    private final Bitmap firstBitmap;
    private final Bitmap secondBitmap;
    private final Shader firstShader;
    private final Shader secondShader;
    /**
     * Reused in draw so no RectF is allocated on each frame.
     */
    private final RectF bounds = new RectF();

    Bitmap getFirstBitmap() {
        return this.firstBitmap;
    }

    Bitmap getSecondBitmap() {
        return this.secondBitmap;
    }

    public TwoColorDrawable(Bitmap firstBitmap, Bitmap secondBitmap) {
        this.firstBitmap = firstBitmap;
        this.secondBitmap = secondBitmap;
        this.firstShader = new BitmapShader(firstBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.secondShader = new BitmapShader(secondBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The first layer's shader is fixed here; the masked second layer is set up only in
        // onBoundsChange.
        this.bitmapPaint.setShader(this.firstShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int width = bounds.width();
        int height = bounds.height();
        Matrix matrix = new Matrix();
        // FILL scales each axis separately; for example, a 100×50 bitmap in 200×200 bounds is
        // scaled by 2 horizontally and 4 vertically.
        matrix.setRectToRect(new RectF((float)0, 0.0F, (float)this.firstBitmap.getWidth(), (float)this.firstBitmap.getHeight()), new RectF((float)0, 0.0F, (float)width, (float)height), Matrix.ScaleToFit.FILL);
        this.firstShader.setLocalMatrix(matrix);
        matrix = new Matrix();
        matrix.setRectToRect(new RectF(0.0F, 0.0F, (float)this.secondBitmap.getWidth(), (float)this.secondBitmap.getHeight()), new RectF(0.0F, 0.0F, (float)width, (float)height), Matrix.ScaleToFit.FILL);
        this.secondShader.setLocalMatrix(matrix);
        // The gradient runs from y=0 to the bottom. With DST_IN, the second bitmap keeps only the
        // gradient's alpha: in bounds 100 high, rows above 45 are hidden, rows below 55 are fully
        // shown, and rows in between fade.
        LinearGradient gradientShader = new LinearGradient(0.0F, 0.0F, 0.0F, (float)height, GRADIENT_COLORS, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
        this.gradientPaint.setShader(new ComposeShader(this.secondShader, gradientShader, PorterDuff.Mode.DST_IN));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        this.bounds.set(this.getBounds());
        // The first oval is drawn before the second so that the masked second layer lands on top.
        canvas.drawOval(this.bounds, this.bitmapPaint);
        canvas.drawOval(this.bounds, this.gradientPaint);
    }
}
