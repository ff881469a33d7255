/*
 * Supplies the fixed row of eyebrow-panel tabs to a list view. The constructor fills five items,
 * one per tab category in a set order. Every row uses the single TAB view type, whose holder shows
 * the category's text resource. Widths measured elsewhere can be handed in through setItemWidths.
 * Each bind then forces the matching row to that width before the base class binds it and the
 * holder sets its text.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

public class EyeBrowsTabCategoryAdapter extends ItemListAdapter<EyeBrowsTabCategoryAdapter.TabCategoryItem, EyeBrowsTabCategoryAdapter.TabViewHolder> {
    /**
     * Stays empty until setItemWidths is called, so at first every tab keeps its layout width.
     * setItemWidths stores the given list itself, so later changes to that list show on the next
     * bind. It must not be null, since onBindViewHolder calls size() on it.
     */
    private List<Integer> itemWidths = Collections.emptyList();

    EyeBrowsTabCategoryAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
        List<TabCategoryItem> items = new ArrayList<>();
        // The order added here is the row order: COLOR is position 0 and PLACEMENT is position 4,
        // which is also the index read from itemWidths.
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.COLOR));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.PATTERN));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.ARCH));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.THICKNESS));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.PLACEMENT));
        setItems(items);
    }

    static class TabViewHolder extends ItemEventAdapter.BaseViewHolder {
        final TextView tabText;

        TabViewHolder(final View view) {
            super(view);
            tabText = (TextView) findView(R.id.tabText);
        }

        public void bind(TabCategoryItem item) {
            tabText.setText(item.getTextRes());
        }
    }

    @Override
    public final void onBindViewHolder(TabViewHolder holder, int position) {
        // positions without a measured width keep their layout width
        if (position < itemWidths.size()) {
            // The width goes on the existing layout params before the base bind. For example, with
            // widths [120, 90], position 1 becomes 90 pixels wide while positions 2 to 4 keep
            // their layout width.
            holder.itemView.getLayoutParams().width = itemWidths.get(position);
        }
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position));
    }

    void setItemWidths(List<Integer> itemWidths) {
        this.itemWidths = itemWidths;
    }

    public enum ViewType implements ItemEventAdapter.ViewTypeFactory<TabViewHolder> {
        TAB {
            @Override
            public TabViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_feature_room_tab_item, parent, false);
                return new TabViewHolder(view);
            }
        };
    }

    public static class TabCategoryItem implements ItemListAdapter.ListItem {
        private final EyebrowsPanel.TabCategory category;
        private final int textRes;

        private TabCategoryItem(EyebrowsPanel.TabCategory category) {
            this.category = category;
            this.textRes = category.textRes;
        }

        public int getTextRes() {
            return textRes;
        }

        public EyebrowsPanel.TabCategory getCategory() {
            return category;
        }
    }
}
