/*
 * Tracks which adapter positions of a RecyclerView are currently shown, so that each call to
 * collectNewlyVisiblePositions reports only the positions that were not shown at the previous
 * call; clearRenderedPositions resets the record so that every shown position is reported again.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

public class ItemVisibilityTracker {

    /**
     * Bit i is set when position i was shown at the last collect call.
     */
    private final BitSet renderedPositions = new BitSet();
    private final RecyclerView recyclerView;

    public ItemVisibilityTracker( RecyclerView carouselView){
        this.recyclerView = carouselView;
    }

    public final void clearRenderedPositions() { renderedPositions.clear(); }

    // Returns the positions that became shown since the previous call.
    @UiThread
    public final Collection<Integer> collectNewlyVisiblePositions() {
        final Collection<Integer> visiblePositions = new ArrayList<>();
        if(recyclerView.getAdapter() == null){
            return visiblePositions;
        }
        final int count = recyclerView.getAdapter().getItemCount();
        for (int i = 0; i < count; ++i) {
            if ( ! renderedPositions.get(i)){
                if( RecyclerViewScrollUtils.isItemShown(recyclerView, i) ) {
                    visiblePositions.add(i);
                }
            }

            // The bit is rewritten on every pass, so a position can be reported again. For
            // example, position 3 is shown on call 1 and reported, is still shown on call 2 and
            // not reported, is scrolled off on call 3 so its bit clears, and is reported again on
            // call 4.
            renderedPositions.set(i, RecyclerViewScrollUtils.isItemShown(recyclerView, i));
        }

        {
            StringBuilder sb = new StringBuilder();
            for(int v : visiblePositions){
                sb.append(v);
                sb.append(", ");
            }
        }

        return visiblePositions;
    }

}
