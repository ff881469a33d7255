/*
 * Static helpers that scroll a RecyclerView to a position, centre an item view, or test whether a
 * position's view is shown. Scrolls are posted to the main handler or the view's queue rather than
 * run at once. smoothScrollToPosition posts a retry runnable: it centres the item if its holder
 * exists, or else jumps to the item and tries once more after layout. The centring paths do
 * nothing while accessibility touch exploration is on.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.pf.common.AppContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class RecyclerViewScrollUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final AccessibilityManager accessibilityManager =
            (AccessibilityManager) AppContext.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

    @UiThread
    public static void scrollToPosition(final RecyclerView recyclerView, int row) {
        scrollToPositionWhenReady(recyclerView, row, false);
    }

    @UiThread
    public static void scrollToPositionWhenReady(final RecyclerView recyclerView, final int position, final boolean smooth) {
        // Nothing happens when the position is already laid out and shown. Otherwise any running
        // scroll is stopped before the jump or the animation.
        if (isItemShown(recyclerView, position)) {
            return;
        }

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.stopScroll();
                if (smooth) {
                    recyclerView.smoothScrollToPosition(position);
                } else {
                    recyclerView.scrollToPosition(position);
                }
            }
        });
    }

    /**
     * Uses the layout position, so only a child already laid out has a holder. isShown also
     * requires the view and all its ancestors to be visible and attached to a window.
     */
    public static boolean isItemShown(final RecyclerView recyclerView, int row) {
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(row);
        if(viewHolder != null && viewHolder.getLayoutPosition() == row){
            View itemView = viewHolder.itemView;
            return itemView != null && itemView.isShown();
        }

        return false;
    }

    // Scrolls horizontally so that the item view ends up centered in the parent view.
    public static void centerItemView(final RecyclerView recyclerView, final View itemView) {
        if(recyclerView == null || isAccessibilityScrollSafe()){
            return;
        }

        int height = recyclerView.getWidth();
        int selectedHeight = itemView.getWidth();
        int selectedTop = itemView.getLeft();
        final ViewGroup parentView = (ViewGroup) recyclerView.getParent();

        final int deltaY = (int) ( selectedTop - (height - selectedHeight) * 0.5
                + (parentView != null ? (parentView.getWidth() - height) * 0.5 : 0)
        );

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollBy(deltaY, 0);
            }
        });
    }

    /**
     * True only when accessibility and touch exploration are both enabled; callers then skip
     * scrolling.
     */
    private static boolean isAccessibilityScrollSafe() {
        return accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();
    }

    public static void smoothScrollToPosition(final RecyclerView recyclerView, final int position) {
        if (recyclerView == null || isAccessibilityScrollSafe()) {
            return;
        }
        // With maxRuns 1 the runnable runs at most twice. Run 1 raises runCount to 1; reschedule
        // posts again since 1 > 1 is false. Run 2 raises it to 2, and a further reschedule stops.
        ScrollRetryRunnable smoothScrollRetry = new ScrollRetryRunnable(recyclerView, position, 1) {
            @Override
            void onPositionReady(final RecyclerView view, int position) {
                final RecyclerView.ViewHolder viewHolder = view.findViewHolderForAdapterPosition(position);
                if (viewHolder != null) {
                    centerItemView(view, viewHolder.itemView);
                } else {
                    // We'll need to do a hard scroll first.
                    view.stopScroll();
                    view.scrollToPosition(position);
                    reschedule();
                }
            }
        };
        mainHandler.post(smoothScrollRetry);
    }

    private abstract static class ScrollRetryRunnable implements Runnable {
        private final Reference<RecyclerView> viewRef;
        private final int targetPosition;
        private final int maxRuns;
        private int runCount;

        ScrollRetryRunnable(RecyclerView view, int targetPosition, int repeat) {
            // A weak reference, so a pending post does not keep the view reachable. Once it is
            // cleared, isValidPosition fails and the run does nothing.
            this.viewRef = new WeakReference<>(view);
            this.targetPosition = targetPosition;
            this.maxRuns = repeat;
        }

        private static boolean isValidPosition(final RecyclerView view, final int position) {
            if (view == null) {
                return false;
            }

            RecyclerView.Adapter<?> adapter = view.getAdapter();
            // Accepts positions in [0, itemCount) of an attached adapter.
            return adapter != null && position >= 0 && position < adapter.getItemCount();
        }

        private boolean hasExhaustedRuns() {
            return runCount > maxRuns;
        }

        @Override
        public final void run() {
            if (hasExhaustedRuns()) {
                return;
            }

            // The count rises even when the position is invalid, so a failed run still uses up an
            // attempt.
            ++runCount;
            final RecyclerView view = viewRef.get();
            if (isValidPosition(view, targetPosition)) {
                onPositionReady(view, targetPosition);
            }
        }

        final void reschedule() {
            if (hasExhaustedRuns()) {
                return;
            }

            mainHandler.post(this);
        }

        abstract void onPositionReady(RecyclerView view, int position);
    }
}
