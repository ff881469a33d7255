/*
 * A sub item of a MenuGroup whose taps pass through the parent's item click callback before the
 * sub item's own listener runs. The holder records the bound sub item, and its tap handler looks
 * up the callback through that item's parent, reporting the parent group's adapter position and
 * the holder. The callback runs the sub item by calling the holder's onClick, which reaches
 * performClick and the listener with the bound row view.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.ExpandableViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * A feature button inside a group. A tap goes to the group's item click callback (which may hold
 * it back, e.g. for a promotion) and the callback runs it by clicking the holder; without a
 * callback the tap runs it at once.
 */
public class SubItem extends AbstractFlexibleItem<SubItem.ViewHolder> {
    private final int iconRes;
    private final int textRes;
    private final View.OnClickListener clickListener;
    private final BeautyMode beautyMode;
    /**
     * Used at tap time both to find the click callback and to report the group's adapter position.
     */
    private final MenuGroup parent;
    private final ItemSubType itemSubType;
    private View boundView;

    public SubItem(int iconRes, int textRes, View.OnClickListener clickListener, BeautyMode beautyMode, MenuGroup parent) {
        // Sub items built without a subtype report ItemSubType.NONE.
        this(iconRes, textRes, clickListener, beautyMode, parent, ItemSubType.NONE);
    }

    public SubItem(int iconRes, int textRes, View.OnClickListener clickListener, BeautyMode beautyMode, MenuGroup parent, ItemSubType itemSubType) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.clickListener = clickListener;
        this.beautyMode = beautyMode;
        this.parent = parent;
        this.itemSubType = itemSubType;
    }

    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public ItemSubType getItemSubType() {
        return itemSubType;
    }

    public void performClick() {
        clickListener.onClick(boundView);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_sub_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
        boundView = holder.itemView;
        // Binding tells the holder which sub item it shows; a holder that was never bound has no
        // item and ignores taps.
        holder.item = this;
        holder.icon.setImageResource(iconRes);
        holder.text.setText(textRes);
    }

    public static class ViewHolder extends ExpandableViewHolder {
        final ImageView icon;
        final TextView text;
        SubItem item;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            icon = view.findViewById(R.id.makeupMenuIcon);
            text = view.findViewById(R.id.makeupMenuText);
            // Taps go to onTapped, so the group's callback sees them before the sub item runs.
            view.setOnClickListener(this::onTapped);
        }

        private void onTapped(View view) {
            // An unbound holder has no item and so no callback, and falls through to onClick,
            // which does nothing without an item.
            final MenuGroup.ItemClickCallback callback = item == null ? null : item.parent.getItemClickCallback();
            if (callback != null) {
                // The position passed is the parent group's, not this sub item's.
                callback.onItemClick(mAdapter.getGlobalPositionOf(item.parent), this);
            } else {
                // No callback was set on the group: the sub item runs straight away.
                onClick(view);
            }
        }

        /** Runs the sub item. */
        @Override
        public void onClick(View view) {
            if (item != null) {
                item.performClick();
            }
        }
    }
}
