// Stand-in for the maker's widget.OutlineTextView (also imported as w.OutlineTextView / ui.OutlineTextView): a
// TextView whose text is drawn with an outline of a set width and colour under it.
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView {
    private float outlineWidth;
    private int outlineColor;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOutlineWidth(float width) {
        outlineWidth = width;
        invalidate();
    }

    public void setOutlineColor(int color) {
        outlineColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlineWidth > 0) {
            drawOutline(this, canvas, outlineWidth, outlineColor);
        }
        super.onDraw(canvas);
    }

    /** Draws the text's layout stroked, under what TextView draws next. */
    static void drawOutline(TextView view, Canvas canvas, float width, int color) {
        if (view.getLayout() == null) {
            return;
        }
        Paint paint = view.getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.save();
        canvas.translate(view.getCompoundPaddingLeft(), view.getExtendedPaddingTop());
        view.getLayout().draw(canvas);
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
    }
}
