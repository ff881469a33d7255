package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The compare view of the skin and acne results: the result image, or, while comparing, the photo
 * as taken; each fills the view, cropped at its middle.
 */
public class AcneCompareView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private Bitmap beforeImage;
    private Bitmap afterImage;
    private boolean comparing;

    public AcneCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBeforeImage(Bitmap image) {
        beforeImage = image;
        invalidate();
    }

    public void setAfterImage(Bitmap image) {
        afterImage = image;
        invalidate();
    }

    /** Starts showing the result, not the photo as taken. */
    public void prepare() {
        comparing = false;
        invalidate();
    }

    /** Lets go of both images. */
    public void release() {
        beforeImage = null;
        afterImage = null;
        comparing = false;
        invalidate();
    }

    public void startCompare() {
        comparing = true;
        invalidate();
    }

    public void stopCompare() {
        comparing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap image = comparing ? beforeImage : afterImage;
        if (image == null || image.isRecycled() || image.getWidth() == 0 || image.getHeight() == 0) {
            return;
        }
        float scale = Math.max(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - image.getWidth() * scale) / 2f, (getHeight() - image.getHeight() * scale) / 2f);
        canvas.drawBitmap(image, matrix, paint);
    }
}
