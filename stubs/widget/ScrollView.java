// Stand-in for the maker's widget.ScrollView (also imported as w.ScrollView / ui.ScrollView): a ScrollView that tells
// a listener of each scroll change, and tells whether a view shows on screen.
package widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ScrollView extends android.widget.ScrollView {
    public interface OnScrollViewListener {
        void onScrollChanged(ScrollView scrollView, int l, int t, int oldL, int oldT);
    }

    private OnScrollViewListener listener;

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);
        if (listener != null) {
            listener.onScrollChanged(this, l, t, oldL, oldT);
        }
    }

    /** Whether part of the view shows on screen. */
    public boolean isViewVisible(View view) {
        return view.getLocalVisibleRect(new Rect());
    }

    /** Whether the view shows down to its bottom edge. */
    public boolean isBottomVisible(View view) {
        Rect visible = new Rect();
        return view.getLocalVisibleRect(visible) && visible.bottom == view.getHeight();
    }
}
