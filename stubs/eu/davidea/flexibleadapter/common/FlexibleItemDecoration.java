// Stand-in for FlexibleAdapter 5.0 (eu.davidea.flexibleadapter.common.FlexibleItemDecoration; support-library
// flavour, not served): gives rows of the chosen view types an offset and draws a divider below the rows of the
// divider's view types.
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FlexibleItemDecoration extends RecyclerView.ItemDecoration {
    private final Context context;
    private final Set<Integer> offsetViewTypes = new HashSet<>();
    private List<Integer> dividerViewTypes;
    private Drawable divider;
    private int offset;

    public FlexibleItemDecoration(Context context) {
        this.context = context;
    }

    /** Rows of this view type (a layout resource) get the offset. */
    public FlexibleItemDecoration addItemViewType(int itemViewType) {
        offsetViewTypes.add(itemViewType);
        return this;
    }

    /** The offset, in dp, below each row of the added view types. */
    public FlexibleItemDecoration withOffset(int offsetDp) {
        offset = (int) (offsetDp * context.getResources().getDisplayMetrics().density);
        return this;
    }

    /** Draws the drawable below the rows of the given view types (all rows when none are given). */
    public FlexibleItemDecoration withDivider(int drawableRes, Integer... viewTypes) {
        divider = ContextCompat.getDrawable(context, drawableRes);
        dividerViewTypes = Arrays.asList(viewTypes);
        return this;
    }

    private int viewTypeOf(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return holder != null ? holder.getItemViewType() : RecyclerView.INVALID_TYPE;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, offsetViewTypes.contains(viewTypeOf(view, parent)) ? offset : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (dividerViewTypes.isEmpty() || dividerViewTypes.contains(viewTypeOf(child, parent))) {
                int top = child.getBottom();
                divider.setBounds(child.getLeft(), top, child.getRight(), top + Math.max(divider.getIntrinsicHeight(), 1));
                divider.draw(canvas);
            }
        }
    }
}
