// Stand-in for the maker's widget.MultiColorView (also imported as w.MultiColorView / ui.MultiColorView): a swatch
// that draws two, three or four colours side by side.
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MultiColorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = new int[0];
    private float ratio;

    public MultiColorView(Context context) {
        super(context);
    }

    public MultiColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Left and right halves. */
    public void setColors(int c0, int c1) {
        set(new int[]{c0, c1}, 1f);
    }

    /** ratio: the share of the height that c0 and c1 (side by side) take; c2 fills the rest below. */
    public void setColors(int c0, int c1, int c2, float ratio) {
        set(new int[]{c0, c1, c2}, ratio);
    }

    /** Four quarters, clockwise from the top left. */
    public void setColors(int c0, int c1, int c2, int c3) {
        set(new int[]{c0, c1, c3, c2}, 0.5f);
    }

    /** One colour: the background alone shows. */
    @Override
    public void setBackgroundColor(int color) {
        colors = new int[0];
        super.setBackgroundColor(color);
    }

    private void set(int[] colors, float ratio) {
        this.colors = colors;
        this.ratio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), split = h * ratio;
        if (colors.length >= 2) {
            fill(canvas, colors[0], 0, 0, w / 2, split);
            fill(canvas, colors[1], w / 2, 0, w, split);
        }
        if (colors.length == 3) {
            fill(canvas, colors[2], 0, split, w, h);
        } else if (colors.length == 4) {
            fill(canvas, colors[2], 0, split, w / 2, h);
            fill(canvas, colors[3], w / 2, split, w, h);
        }
    }

    private void fill(Canvas canvas, int color, float left, float top, float right, float bottom) {
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
