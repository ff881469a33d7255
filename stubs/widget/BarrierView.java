// Stand-in for the maker's widget.BarrierView (also imported as w.BarrierView / ui.BarrierView): an overlay that
// lets its children take a touch first, then reports every touch to its listener, which may block it.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class BarrierView extends FrameLayout {
    /** inside: a child of the barrier took the touch. Returns true to consume it. */
    public interface OnBarrierTouchListener {
        boolean onBarrierTouch(View view, MotionEvent event, boolean inside);
    }

    private OnBarrierTouchListener listener;

    public BarrierView(Context context) {
        super(context);
    }

    public BarrierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBarrierTouchListener(OnBarrierTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean inside = super.dispatchTouchEvent(event);
        return (listener != null && listener.onBarrierTouch(this, event, inside)) || inside;
    }
}
