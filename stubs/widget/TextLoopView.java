// Stand-in for the maker's widget.TextLoopView (also imported as w.TextLoopView / ui.TextLoopView): a looping row of
// labels with the selected one centred and highlighted; a tap or a swipe selects another.
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class TextLoopView extends View {
    public interface OnIndexChangeListener {
        void onIndexChanged(int index, boolean changed, boolean fromUser);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> labels = new ArrayList<>();
    private float displayCount = 3;
    private int selectedIndex;
    private int normalColor = Color.BLACK;
    private int highlightColor = Color.RED;
    private OnIndexChangeListener listener;
    private float downX;

    public TextLoopView(Context context) {
        this(context, null);
    }

    public TextLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void setCategoryList(List<String> labels) {
        this.labels = new ArrayList<>(labels);
        invalidate();
    }

    /** How many labels fit across the view. */
    public void setDisplayCount(float displayCount) {
        this.displayCount = displayCount;
        invalidate();
    }

    public void setNormalColor(int color) {
        normalColor = color;
        invalidate();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setOnIndexChangeListener(OnIndexChangeListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int index) {
        select(index, false);
    }

    private void select(int index, boolean fromUser) {
        int size = labels.size();
        int newIndex = size == 0 ? 0 : ((index % size) + size) % size;
        boolean changed = newIndex != selectedIndex;
        selectedIndex = newIndex;
        invalidate();
        if (listener != null && size > 0) {
            listener.onIndexChanged(newIndex, changed, fromUser);
        }
    }

    private float slotWidth() {
        return getWidth() / Math.max(displayCount, 1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = labels.size();
        if (size == 0) {
            return;
        }
        float centerX = getWidth() / 2f;
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        int reach = (int) Math.ceil(displayCount / 2);
        for (int offset = -reach; offset <= reach; offset++) {
            int i = ((selectedIndex + offset) % size + size) % size;
            paint.setColor(offset == 0 ? highlightColor : normalColor);
            canvas.drawText(labels.get(i), centerX + offset * slotWidth(), baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !labels.isEmpty()) {
            float dx = event.getX() - downX;
            int steps = Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    ? -Math.round(dx / slotWidth())
                    : Math.round((event.getX() - getWidth() / 2f) / slotWidth());
            if (steps != 0) {
                select(selectedIndex + steps, true);
            }
        }
        return true;
    }
}
