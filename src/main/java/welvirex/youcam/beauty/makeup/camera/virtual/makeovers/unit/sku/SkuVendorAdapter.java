/*
 * Builds the brand menu of a SKU panel from a list of styles, wrapping each style in a VendorItem
 * in list order and binding its display name into an inflated vendor item view. Every view type
 * gets the same factory, so the type a subclass returns tells holders apart but never changes the
 * layout. Live adds paging arithmetic for a grid of eight brands per page.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

/**
 * The brand (vendor) menu of a SKU panel: one item per brand of the feature's SKUs, the default
 * (perfect) style included.
 */
public abstract class SkuVendorAdapter extends ItemListAdapter<SkuVendorAdapter.VendorItem, ItemEventAdapter.BaseViewHolder> {

    public static final class VendorItem implements ItemListAdapter.ListItem {
        private final SkuStyle style;

        VendorItem(SkuStyle style) {
            this.style = style;
        }

        public SkuStyle getStyle() {
            return style;
        }
    }

    SkuVendorAdapter(Activity activity, int viewTypes, List<SkuStyle> styles) {
        // The factory list needs one entry for each ordinal that getItemViewType can return, so
        // each subclass passes its own enum's length: three for Edit and one for Live.
        super(activity, Collections.nCopies(viewTypes, VENDOR_VIEW), toItems(styles));
    }

    private static final ItemEventAdapter.ViewTypeFactory<ItemEventAdapter.BaseViewHolder> VENDOR_VIEW =
            (inflater, parent) -> new ItemEventAdapter.BaseViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor, parent, false));

    private static List<VendorItem> toItems(List<SkuStyle> styles) {
        final List<VendorItem> items = new ArrayList<>();
        // Items keep the order of the styles, so an item's position equals its style's index in
        // the given list.
        for (SkuStyle style : styles) {
            items.add(new VendorItem(style));
        }
        return items;
    }

    /** The position of the brand's item, or -1. */
    public int indexOfVendor(String vendor) {
        for (int i = 0; i < getItemCount(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null vendor matches the first style
            // whose vendor is null. With duplicate vendors, the first position wins.
            if (TextUtils.equals(getItem(i).getStyle().getVendor(), vendor)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(ItemEventAdapter.BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final TextView name = holder.findView(R.id.sku_vendor_name);
        name.setText(getItem(position).getStyle().getDisplayName());
    }

    /** The photo editor's brand list: the perfect style, then the brands. */
    public static final class Edit extends SkuVendorAdapter {
        public enum ViewType {
            PERFECT,
            LUXURY,
            VENDOR
        }

        public Edit(Activity activity, List<SkuStyle> styles) {
            super(activity, ViewType.values().length, styles);
        }

        @Override
        public int getItemViewType(int position) {
            // The default style is found by reference, so an equal but separate copy of DEFAULT
            // would be typed VENDOR.
            return (getItem(position).getStyle() == SkuStyle.DEFAULT ? ViewType.PERFECT : ViewType.VENDOR).ordinal();
        }
    }

    /** The live camera's brand grid, laid out in pages of ROWS x COLUMNS brands. */
    public static final class Live extends SkuVendorAdapter {
        public enum ViewType {
            VENDOR
        }

        private static final int ROWS = 2;
        private static final int COLUMNS = 4;
        private static final int PAGE_SIZE = ROWS * COLUMNS;

        public Live(Activity activity, List<SkuStyle> styles) {
            super(activity, ViewType.values().length, styles);
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.VENDOR.ordinal();
        }

        public int getSpanCount() {
            return ROWS;
        }

        public int getPageCount() {
            // Ceiling division: 9 brands give (9 + 7) / 8 = 2 pages, and 0 brands give 0 pages.
            return (getItemCount() + PAGE_SIZE - 1) / PAGE_SIZE;
        }

        public static boolean isPageStart(int position) {
            // The sign check is needed because in Java -8 % 8 == 0, which would make -8 count as a
            // page start.
            return position >= 0 && position % PAGE_SIZE == 0;
        }

        /** The page of the position; -1 for no position. */
        public static int toPageIndex(int position) {
            // Positions 0 to 7 are on page 0, 15 is on page 1, and 16 is on page 2.
            return position < 0 ? -1 : position / PAGE_SIZE;
        }
    }
}
