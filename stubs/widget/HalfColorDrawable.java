// Stand-in for the maker's widget.HalfColorDrawable: fills the left or the right half of its bounds with one colour.
package widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import widget.drawable.BaseDrawable;

public class HalfColorDrawable extends BaseDrawable {
    public enum Align {
        LEFT, RIGHT
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Align align;

    public HalfColorDrawable(int color, Align align) {
        paint.setColor(color);
        this.align = align;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int middle = b.centerX();
        canvas.drawRect(align == Align.LEFT ? b.left : middle, b.top, align == Align.LEFT ? middle : b.right, b.bottom, paint);
    }
}
