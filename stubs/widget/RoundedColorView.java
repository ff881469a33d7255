// Stand-in for the maker's widget.RoundedColorView (also imported as w.RoundedColorView / ui.RoundedColorView): a
// round swatch filled with one colour.
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RoundedColorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedColorView(Context context) {
        super(context);
    }

    public RoundedColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(0, 0, getWidth(), getHeight(), paint);
    }
}
