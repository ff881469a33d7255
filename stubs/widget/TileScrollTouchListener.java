// Stand-in for the maker's widget.TileScrollTouchListener: watches touches on a horizontal row of tiles, reports its
// scroll state (AbsListView's 0 idle, 1 touch scroll, 2 fling) and can snap the row to the nearest tile.
package widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class TileScrollTouchListener implements View.OnTouchListener {
    public interface OnScrollStateChangedListener {
        void onScrollStateChanged(int state);
    }

    private static final long SETTLE_CHECK_MS = 50;

    private final android.widget.HorizontalScrollView scrollView;
    private final ViewGroup tiles;
    private final boolean snapToTiles;
    private final View.OnTouchListener next;
    private final boolean letScrollViewScroll;
    private OnScrollStateChangedListener listener;
    private int state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private int lastScrollX = -1;

    /**
     * snapToTiles: on release, scroll so the nearest tile starts at the left edge; next: also gets every touch
     * (may be null); letScrollViewScroll: leave the touch to the scroll view as well.
     */
    public TileScrollTouchListener(android.widget.HorizontalScrollView scrollView, ViewGroup tiles, boolean snapToTiles,
                                   View.OnTouchListener next, boolean letScrollViewScroll) {
        this.scrollView = scrollView;
        this.tiles = tiles;
        this.snapToTiles = snapToTiles;
        this.next = next;
        this.letScrollViewScroll = letScrollViewScroll;
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (next != null) {
            next.onTouch(view, event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (snapToTiles) {
                    snap();
                }
                setState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                lastScrollX = -1;
                scrollView.postDelayed(this::checkSettled, SETTLE_CHECK_MS);
                break;
            default:
                break;
        }
        return !letScrollViewScroll;
    }

    private void checkSettled() {
        if (state != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            return;
        }
        if (scrollView.getScrollX() == lastScrollX) {
            setState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        } else {
            lastScrollX = scrollView.getScrollX();
            scrollView.postDelayed(this::checkSettled, SETTLE_CHECK_MS);
        }
    }

    private void snap() {
        int x = scrollView.getScrollX();
        int best = 0;
        for (int i = 0; i < tiles.getChildCount(); i++) {
            int left = tiles.getChildAt(i).getLeft();
            if (Math.abs(left - x) < Math.abs(best - x)) {
                best = left;
            }
        }
        scrollView.smoothScrollTo(best, 0);
    }

    private void setState(int newState) {
        if (newState != state) {
            state = newState;
            if (listener != null) {
                listener.onScrollStateChanged(newState);
            }
        }
    }
}
