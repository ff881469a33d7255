package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.LooksImageAdapter;

/**
 * Touch listener for look items. A hold of longPressDelay ms runs the long-press runnable, and a
 * shorter tap applies the look (onLookClick).
 */
class MakeupLooksBottomToolbar$13 implements LooksImageAdapter.TouchListener {
    final MakeupLooksBottomToolbar toolbar;
    private long downTime;
    private long longPressDelay;
    MotionEvent lastEvent;
    int pressedPosition;
    private final Runnable longPressRunnable;

    MakeupLooksBottomToolbar$13(MakeupLooksBottomToolbar toolbar) {

        super();
        this.toolbar = toolbar;
        this.longPressDelay = 250L;
        this.pressedPosition = -1;
        this.longPressRunnable = new MakeupLooksBottomToolbar$13$1(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event, int position) {
        // These are overwritten on every event, and the long-press runnable reads them when it
        // fires.
        this.lastEvent = event;
        this.pressedPosition = position;
        // perform long press
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();
            v.postDelayed(longPressRunnable, longPressDelay);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // An up at or after 250 ms takes no tap action and does not remove the posted
            // runnable.
            if ((System.currentTimeMillis() - downTime) < longPressDelay) {
                // cancel long press
                v.removeCallbacks(longPressRunnable);
                toolbar.onLookClick(v, position);
            }
        } else {
            // Moving outside the touch slop cancels the pending long press. Coordinates are
            // view-local, so with slop 8 on a view 100 wide, x from -8 up to just below 108 still
            // counts as inside.
            if (event.getAction() == MotionEvent.ACTION_CANCEL || !isWithinTouchSlop(v, event.getX(), event.getY(), ViewConfiguration.get(v.getContext()).getScaledTouchSlop())) {
                v.removeCallbacks(longPressRunnable);
            }
        }
        // Returns false, so the event is never consumed here.
        return false;
    }

    private boolean isWithinTouchSlop(View view, float x, float y, float touchSlop) {
        return x >= -touchSlop && y >= -touchSlop && x < ((float) view.getRight() - (float) view.getLeft() + touchSlop) && y < ((float) view.getBottom() - (float) view.getTop() + touchSlop);
    }
}
