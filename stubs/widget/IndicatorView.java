// Stand-in for the maker's widget.IndicatorView (also imported as w.IndicatorView / ui.IndicatorView): a row of
// page dots, the selected one drawn with its own drawable.
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class IndicatorView extends View {
    private static final float DEFAULT_DOT_DP = 6;
    private static final float DEFAULT_SPACING_DP = 6;

    private Drawable normalDot;
    private Drawable selectedDot;
    private float normalWidth, normalHeight, selectedWidth, selectedHeight;
    private float spacing;
    private int count;
    private int index;

    public IndicatorView(Context context) {
        super(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets dots from drawable resources at their own size (6dp when they have none), spacingDp apart. */
    public static void setup(IndicatorView view, int count, int normalRes, int selectedRes, float spacingDp) {
        Drawable normal = view.getResources().getDrawable(normalRes, null);
        Drawable selected = view.getResources().getDrawable(selectedRes, null);
        float dot = view.toPx(DEFAULT_DOT_DP, TypedValue.COMPLEX_UNIT_DIP);
        view.setNormalDot(normal, sizeOf(normal.getIntrinsicWidth(), dot), sizeOf(normal.getIntrinsicHeight(), dot), TypedValue.COMPLEX_UNIT_PX);
        view.setSelectedDot(selected, sizeOf(selected.getIntrinsicWidth(), dot), sizeOf(selected.getIntrinsicHeight(), dot), TypedValue.COMPLEX_UNIT_PX);
        view.setSpacing(spacingDp, TypedValue.COMPLEX_UNIT_DIP);
        view.setCount(count);
    }

    public static void setup(IndicatorView view, int count, int normalRes, int selectedRes) {
        setup(view, count, normalRes, selectedRes, DEFAULT_SPACING_DP);
    }

    private static float sizeOf(int intrinsicPx, float fallbackPx) {
        return intrinsicPx > 0 ? intrinsicPx : fallbackPx;
    }

    private float toPx(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    /** unit: a TypedValue.COMPLEX_UNIT_* of width and height. */
    public void setNormalDot(Drawable dot, float width, float height, int unit) {
        normalDot = dot;
        normalWidth = toPx(width, unit);
        normalHeight = toPx(height, unit);
        invalidate();
    }

    public void setSelectedDot(Drawable dot, float width, float height, int unit) {
        selectedDot = dot;
        selectedWidth = toPx(width, unit);
        selectedHeight = toPx(height, unit);
        invalidate();
    }

    public void setSpacing(float spacing, int unit) {
        this.spacing = toPx(spacing, unit);
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count <= 0 || normalDot == null || selectedDot == null) {
            return;
        }
        int selected = ((index % count) + count) % count;
        float total = (count - 1) * (normalWidth + spacing) + selectedWidth;
        float x = (getWidth() - total) / 2;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            boolean isSelected = i == selected;
            Drawable dot = isSelected ? selectedDot : normalDot;
            float w = isSelected ? selectedWidth : normalWidth;
            float h = isSelected ? selectedHeight : normalHeight;
            dot.setBounds((int) x, (int) (centerY - h / 2), (int) (x + w), (int) (centerY + h / 2));
            dot.draw(canvas);
            x += w + spacing;
        }
    }
}
