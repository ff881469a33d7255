// Stand-in for the maker's widget.StrokeTextView (also imported as w.StrokeTextView / ui.StrokeTextView): a TextView
// drawn as filled text with a stroke round it, its text size a share of the view's height.
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class StrokeTextView extends TextView {
    private int strokeColor;
    private float heightRatio;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeColor = getCurrentTextColor();
    }

    /** ratio: text size as a share of the view's height (0: keep the set size). */
    public void setTextHeightRatio(float ratio) {
        heightRatio = ratio;
        requestLayout();
    }

    public void setTextFillColor(int color) {
        setTextColor(color);
    }

    public void setTextStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (heightRatio > 0 && h > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, h * heightRatio);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        OutlineTextView.drawOutline(this, canvas, Math.max(2, getTextSize() / 12), strokeColor);
        super.onDraw(canvas);
    }
}
