// Stand-in for the maker's widget.NailColorView (also imported as w.NailColorView / ui.NailColorView): draws a
// swatch mask bitmap filled with one colour.
package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class NailColorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    private Bitmap mask;

    public NailColorView(Context context) {
        super(context);
    }

    public NailColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The mask's opaque part shows in the colour; a null mask fills the whole view. */
    public void setColor(Bitmap mask, int color) {
        this.mask = mask;
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        if (mask != null) {
            canvas.drawBitmap(mask, null, bounds, paint);
        } else {
            canvas.drawRect(bounds, paint);
        }
    }
}
