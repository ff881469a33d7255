package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common;

import android.app.Activity;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

/**
 * Base adapter that keeps the item list by reference; positions index straight into that list.
 */
public class ItemListAdapter<ITEM extends ItemListAdapter.ListItem, VH extends ItemEventAdapter.BaseViewHolder> extends ItemEventAdapter<VH> {

    public interface ListItem {}

    protected List<? extends ITEM> items;

    public ItemListAdapter(Activity activity,
                           List<? extends ViewTypeFactory<VH>> viewTypeFactories) {
        this(activity, viewTypeFactories, Collections.emptyList());
    }

    public ItemListAdapter(Activity activity,
                           List<? extends ViewTypeFactory<VH>> viewTypeFactories,
                           List<? extends ITEM> itemList) {
        super(activity, viewTypeFactories);
        // The list is kept, not copied, so later changes by the caller show up in the adapter.
        items = itemList;
    }

    /**
     * Replaces the list and notifies. A list passed here must support remove when removeItem is
     * used, unlike the default empty list.
     */
    public final void setItems(List<? extends ITEM> itemList) {
        if (!items.isEmpty()) {
            // A HIGHLY UNSUGGESTED (ANTI-PATTERN) USAGE: reusing of ListAdapter instance
            Log.debug(
                    "ListRecyclerViewAdapter",
                    "CAUTION: Reusing Adapter instances is considered a bad practice because it is " +
                            "error prone.\nSupporting of this usage is subject to be removed in near future."
            );
        }
        items = itemList;
        notifyItemsChanged();
    }

    public final ITEM getItem(int position) {
        return items.get(position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Throws when nothing is selected, if the selected position is then -1.
     */
    public final ITEM getSelectedItem() {
        return getItem(getSelectedPosition());
    }

    public void removeItem(int posTmp) {
        items.remove(posTmp);
        notifyItemsChanged();
    }
}
