// Stand-in for FlexibleAdapter 5.0 (eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
// support-library flavour, not served): a LinearLayoutManager whose smoothScrollToPosition glides to the position.
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {
    private final Context context;

    public SmoothScrollLinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public SmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // This scroller keeps LinearSmoothScroller's default speed. The library's manager
        // overrides calculateSpeedPerPixel to set its own scroll speed.
        LinearSmoothScroller scroller = new LinearSmoothScroller(context) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
