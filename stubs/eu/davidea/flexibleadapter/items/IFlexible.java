// Stand-in for FlexibleAdapter 5.0 (eu.davidea.flexibleadapter.items.IFlexible; support-library flavour, not
// served): an item that the FlexibleAdapter shows, with its layout (the view type), holder and binding.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public interface IFlexible<VH extends RecyclerView.ViewHolder> {
    boolean isSelectable();

    void setSelectable(boolean selectable);

    void setDraggable(boolean draggable);

    int getItemViewType();

    int getLayoutRes();

    VH createViewHolder(View view, FlexibleAdapter<IFlexible> adapter);

    void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads);
}
