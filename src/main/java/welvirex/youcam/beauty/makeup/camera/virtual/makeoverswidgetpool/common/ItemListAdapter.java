package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

/**
 * Base adapter that keeps the item list by reference; positions index straight into that list.
 */
public class ItemListAdapter<ITEM extends ItemListAdapter.ListItem, VH extends ItemEventAdapter.BaseViewHolder> extends ItemEventAdapter<VH> {

    public interface ListItem {}

    /** Item of one SKU palette; its colours are loaded once and then kept on the item. */
    public static class PaletteItem implements PanelWidget.WidgetItem {
        private final SkuUnit2.Palette palette;
        private List<YMKPrimitiveData.Color> colors;

        public PaletteItem(SkuUnit2.Palette palette) {
            this.palette = palette;
        }

        public SkuUnit2.Palette getPalette() {
            return palette;
        }

        /** Whether the row is checked on its own when picked (rows picked through the list's selection are not). */
        public boolean isCheckable() {
            return true;
        }

        @Override
        public SkuUnit2.Palette getSkuItem() {
            return palette;
        }

        public String getSampleId() {
            return palette.getGuid();
        }

        /** The colour sample's name, shown as its serial number. */
        public String getSerialNumber() {
            return palette.getData() == null ? "" : palette.getData().getName();
        }

        /** The colours loaded for the item, else its palette's own (empty before its sample is read). */
        public List<YMKPrimitiveData.Color> getColors() {
            return colors != null ? colors : palette.getColors();
        }

        public void setColors(List<YMKPrimitiveData.Color> colors) {
            this.colors = colors;
        }
    }

    protected List<? extends ITEM> items;
    private boolean allowUnselect = true;
    private OnTriggerListener moreInfoListener;
    private OnTriggerListener cartListener;
    private OnTriggerListener freeSampleListener;
    private OnTriggerListener productListener;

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

    /** With allowUnselect false, a selection once made is never cleared by setSelectedPosition. */
    public ItemListAdapter(Activity activity,
                           List<? extends ViewTypeFactory<VH>> viewTypeFactories,
                           boolean allowUnselect) {
        this(activity, viewTypeFactories);
        this.allowUnselect = allowUnselect;
    }

    @Override
    public boolean setSelectedPosition(int position) {
        if (!allowUnselect && hasSelection() && (position < 0 || position >= getItemCount())) {
            return false;
        }
        return super.setSelectedPosition(position);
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

    /** Empties the list and the selection. */
    public final void clearItems() {
        items = Collections.emptyList();
        clearSelection();
        notifyItemsChanged();
    }

    public final ITEM getItem(int position) {
        return items.get(position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public final boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Throws when nothing is selected, if the selected position is then -1.
     */
    public final ITEM getSelectedItem() {
        return getItem(getSelectedPosition());
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        setRecyclerView(recyclerView);
    }

    /** Hands the list view this adapter is attached to to the adapters that scroll it. */
    public void setRecyclerView(RecyclerView recyclerView) {
    }

    /**
     * The row that an item attached at this holder stands for: the holder itself, unless the
     * adapter redirects it (e.g. a header to its first row).
     */
    protected PanelWidget.WidgetHolder onItemAttached(Activity activity, PanelWidget.WidgetItem item, PanelWidget.WidgetHolder holder) {
        return holder;
    }

    /** The row that an item detached at this holder stands for; the holder itself by default. */
    protected PanelWidget.WidgetHolder onItemDetached(Activity activity, PanelWidget.WidgetItem item, PanelWidget.WidgetHolder holder) {
        return holder;
    }

    /** The actions of a SKU row: more info, add to cart, free sample and product page. */
    public final void setOnMoreInfoListener(OnTriggerListener listener) {
        moreInfoListener = listener;
    }

    public final void setOnCartListener(OnTriggerListener listener) {
        cartListener = listener;
    }

    public final void setOnFreeSampleListener(OnTriggerListener listener) {
        freeSampleListener = listener;
    }

    public final void setOnProductListener(OnTriggerListener listener) {
        productListener = listener;
    }

    /** Whether some item can be deleted in edit mode. */
    public boolean hasDeletableItems() {
        for (ITEM item : items) {
            if (item instanceof PanelWidget.WidgetItem && ((PanelWidget.WidgetItem) item).isDeletable()) {
                return true;
            }
        }
        return false;
    }

    /** The position of the item whose SKU item has this guid; -1 when none has. */
    public final int indexOfGuid(String guid) {
        for (int position = 0; position < items.size(); position++) {
            final ITEM item = items.get(position);
            if (item instanceof PanelWidget.WidgetItem && ((PanelWidget.WidgetItem) item).getGuid().equals(guid)) {
                return position;
            }
        }
        return -1;
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemsChanged();
    }
}
