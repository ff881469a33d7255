package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.foundation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The foundation panel's bubble: a touch cancels its unit's pending hint, and once shown and left
 * untouched for a while it tells its unit that it is idle.
 */
public class FoundationBubbleView extends View {

    private static final long IDLE_DELAY_MILLIS = 3000;

    final Handler handler = new Handler(Looper.getMainLooper());
    FoundationBubbleUnit bubbleUnit;

    private final Runnable idleRunnable = () -> {
        if (bubbleUnit != null) {
            bubbleUnit.onBubbleIdle();
        }
    };

    public FoundationBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        handler.removeCallbacks(idleRunnable);
        if (visibility == VISIBLE) {
            handler.postDelayed(idleRunnable, IDLE_DELAY_MILLIS);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(idleRunnable);
            if (bubbleUnit != null) {
                bubbleUnit.cancelPending();
            }
        }
        return true;
    }
}
