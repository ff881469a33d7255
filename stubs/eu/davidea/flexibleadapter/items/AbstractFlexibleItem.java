// Stand-in for FlexibleAdapter 5.0 (eu.davidea.flexibleadapter.items.AbstractFlexibleItem; support-library
// flavour, not served): the base item; its view type is its layout resource.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {
    protected boolean mSelectable = true;
    protected boolean mDraggable;

    @Override
    public boolean isSelectable() {
        return mSelectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    @Override
    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    @Override
    public int getItemViewType() {
        return getLayoutRes();
    }
}
