/*
 * Holds one expandable group of the makeup menu: its icon and text resources, a makeup mode, an
 * analytics operation and the sub items it owns. FlexibleAdapter reads the expansion flag and sub
 * item list through IExpandable, inserting the sub items after the group when it opens, and draws
 * the row through bindViewHolder. The expansion flag lives here and shows as the row's activated
 * state on each bind. Sub items are added with addSubItem before the adapter shows the group; the
 * click callback stored here is read by SubItem's holder whenever a sub item is tapped.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu;

import android.view.View;

import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.ExpandableViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSavingPageEvent;

/**
 * A feature group of the makeup menu (mouth, face, eye...): a tap expands it to show its sub items
 * after it, or collapses it.
 */
public class MenuGroup extends AbstractFlexibleItem<MenuGroup.ViewHolder>
        implements IExpandable<MenuGroup.ViewHolder, SubItem>, IHeader<MenuGroup.ViewHolder> {

    /**
     * The layout resource doubles as the view type, so every group row shares one layout and one
     * type.
     */
    public static final int VIEW_TYPE = R.layout.makeup_menu_group;

    /** Told when a sub item of the group is tapped; clicking the holder runs the sub item. */
    public interface ItemClickCallback {
        void onItemClick(int parentPosition, ExpandableViewHolder submenuItem);
    }

    private final int iconRes;
    private final int textRes;
    private final MakeupMode makeupMode;
    private final YMKSavingPageEvent.Operation operation;
    /**
     * getSubItems hands out this same list, so its order, set by the order of addSubItem calls, is
     * the order the sub items appear in when expanded.
     */
    private final List<SubItem> subItems = new ArrayList<>();
    /**
     * Starts false, so a new group is collapsed; the adapter flips it through setExpanded.
     */
    private boolean expanded;
    /**
     * Stays null until set; SubItem then runs a tapped sub item at once instead of asking.
     */
    private ItemClickCallback itemClickCallback;

    public MenuGroup(int iconRes, int textRes, MakeupMode makeupMode, YMKSavingPageEvent.Operation operation) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.makeupMode = makeupMode;
        this.operation = operation;
    }

    public void addSubItem(SubItem subItem) {
        subItems.add(subItem);
    }

    public SubItem getSubItem(int index) {
        return subItems.get(index);
    }

    @Override
    public List<SubItem> getSubItems() {
        return subItems;
    }

    public void setItemClickCallback(ItemClickCallback callback) {
        itemClickCallback = callback;
    }

    /**
     * Package-private: only SubItem's holder reads it, at tap time.
     */
    ItemClickCallback getItemClickCallback() {
        return itemClickCallback;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    public YMKSavingPageEvent.Operation getOperation() {
        return operation;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public int getExpansionLevel() {
        // Level 0 marks a top-level group; its sub items sit one level below.
        return 0;
    }

    @Override
    public int getLayoutRes() {
        return VIEW_TYPE;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
        holder.icon.setImageResource(iconRes);
        holder.text.setText(textRes);
        // The activated state mirrors the expansion flag read at bind time, so the row only
        // changes look once the adapter rebinds it after a toggle.
        holder.itemView.setActivated(expanded);
    }

    public static class ViewHolder extends ExpandableViewHolder {
        final android.widget.ImageView icon;
        final android.widget.TextView text;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            icon = view.findViewById(R.id.makeupMenuIcon);
            text = view.findViewById(R.id.makeupMenuText);
        }
    }
}
