/*
 * Settles on the child whose center is nearest to snapPosition, a pixel offset along the scroll
 * axis, rather than on the middle of the RecyclerView. findSnapView picks that child, and
 * calculateDistanceToFinalSnap returns the scroll that moves its center onto snapPosition.
 * snapToPosition does the same for an adapter position: it jumps there, waits for layout through
 * posted runnables, then smooth-scrolls the found view into place. attachToRecyclerView must run
 * first, since it stores the RecyclerView that the snapping methods use.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.View;

import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

public class FinalViewSnapHelper extends LinearSnapHelper {
    private RecyclerView recyclerView;
    private OrientationHelper horizontalHelper;
    private OrientationHelper verticalHelper;
    /**
     * Offset from the start of the layout, in pixels, where a child's center should come to rest;
     * it is 0 until setSnapPosition is called.
     */
    private int snapPosition;

    @Override
    public void attachToRecyclerView(final RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void setSnapPosition(final int position) {
        snapPosition = position;
    }

    @Override
    public View findSnapView(final RecyclerView.LayoutManager layoutManager) {
        // Vertical scrolling is measured along the vertical axis and horizontal scrolling along
        // the horizontal one; a layout that scrolls both ways is treated as vertical here.
        if (layoutManager.canScrollVertically()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        }
        return null;
    }

    /**
     * A linear search over the attached children. On a tie the earlier child wins, because only a
     * strictly smaller distance replaces it: with centers at 90 and 210 and snapPosition 150, both
     * are 60 away and the first is returned.
     */
    private View findCenterView(final RecyclerView.LayoutManager layoutManager, final OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }
        View closestView = null;
        int absClosest = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            final int childCenter = helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2);
            final int absDistance = Math.abs(childCenter - snapPosition);
            /** if child center is closer than previous closest, set it as closest  */
            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestView = child;
            }
        }
        return closestView;
    }

    private OrientationHelper getHorizontalHelper(final RecyclerView.LayoutManager layoutManager) {
        // Keeps the cached vertical-axis helper unless the layout manager has changed, since a
        // helper is bound to one manager.
        if (horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager) {
            horizontalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    private OrientationHelper getVerticalHelper(final RecyclerView.LayoutManager layoutManager) {
        // Same caching for the horizontal-axis helper.
        if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager) {
            verticalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return verticalHelper;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(final RecyclerView.LayoutManager layoutManager, final View targetView) {
        final int[] out = new int[2];

        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        }

        return out;
    }

    private int distanceToCenter(View targetView, OrientationHelper helper) {
        // The half size is a float and the result is rounded after subtracting. A child starting
        // at 100 with size 60 has its center at 130, so with snapPosition 200 this returns -70, a
        // scroll back of 70 px that puts the center at 200.
        final float childCenter = helper.getDecoratedStart(targetView) + helper.getDecoratedMeasurement(targetView) * .5f;
        return Math.round(childCenter - snapPosition);
    }

    public void snapToPosition(final int position) {
        if (recyclerView == null) {
            Log.debug("FinalViewSnapHelper", "recyclerView null");
            return;
        }
        // The jump lays out the target so that it gets a view holder; the lookup is posted to run
        // after that layout pass.
        recyclerView.scrollToPosition(position);
        Globals.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.ViewHolder holder;
                if (recyclerView == null) {
                    return;
                }
                holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    snapToView(holder.itemView);
                } else {
                    // If the holder is still absent, one more attempt is made after 300 ms; if
                    // that also finds none, no snap happens.
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            snapWhenLaidOut(position);
                        }
                    }, 300);
                }
            }

            private void snapWhenLaidOut(final int position) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    snapToView(holder.itemView);
                }
            }
        });
    }

    private void snapToView(final View view) {
        // Posted so that the distance is measured from the view's position after any pending
        // layout; the smooth scroll covers both axes, one of which is normally zero.
        Globals.post(new Runnable() {
            @Override
            public void run() {
                int[] outPoint;
                if (recyclerView == null) {
                    return;
                }
                outPoint = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), view);
                recyclerView.smoothScrollBy(outPoint[0], outPoint[1]);
            }
        });
    }
}
