// Stand-in for FlexibleAdapter 5.0 (eu.davidea.viewholders.ExpandableViewHolder; support-library flavour, not
// served): a click expands or collapses the holder's item, then goes to the item click listener.
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class ExpandableViewHolder extends FlexibleViewHolder {
    public ExpandableViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
    }

    public ExpandableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }

    protected boolean isViewExpandableOnClick() {
        return true;
    }

    protected boolean isViewCollapsibleOnClick() {
        return true;
    }

    protected void toggleExpansion() {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (mAdapter.isExpanded(position)) {
            if (isViewCollapsibleOnClick()) {
                mAdapter.collapse(position);
            }
        } else if (isViewExpandableOnClick()) {
            mAdapter.expand(position);
        }
    }

    @Override
    public void onClick(View view) {
        toggleExpansion();
        super.onClick(view);
    }
}
