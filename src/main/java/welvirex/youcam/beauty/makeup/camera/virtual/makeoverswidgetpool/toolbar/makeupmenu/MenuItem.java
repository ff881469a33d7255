/*
 * A top-level makeup menu button that runs its click listener either from a tap or from
 * performClick. Each bind records the row view, so performClick can hand the listener the view
 * currently showing the item. The icon is started as an animation on every bind when the item was
 * built as animated and the drawable supports it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.MakeupMode;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * A top-level menu button (icon and text) that runs its click listener when tapped. An animated
 * icon (such as a GIF drawable) is started when shown.
 */
public class MenuItem extends AbstractFlexibleItem<MenuItem.ViewHolder> implements ClickableMenuItem {
    private final int iconRes;
    private final int textRes;
    private final View.OnClickListener clickListener;
    private final MakeupMode makeupMode;
    private final boolean animatedIcon;
    /**
     * Row view of the latest bind; null until the first bind, and replaced whenever a recycled
     * holder binds this item again.
     */
    private View boundView;

    public MenuItem(int iconRes, int textRes, View.OnClickListener clickListener, MakeupMode makeupMode) {
        this(iconRes, textRes, clickListener, makeupMode, false);
    }

    public MenuItem(int iconRes, int textRes, View.OnClickListener clickListener, boolean animatedIcon) {
        // Items built this way belong to no makeup mode, so they report MakeupMode.UNDEFINED.
        this(iconRes, textRes, clickListener, MakeupMode.UNDEFINED, animatedIcon);
    }

    private MenuItem(int iconRes, int textRes, View.OnClickListener clickListener, MakeupMode makeupMode, boolean animatedIcon) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.clickListener = clickListener;
        this.makeupMode = makeupMode;
        this.animatedIcon = animatedIcon;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    @Override
    public void performClick() {
        // The listener gets the last bound row view, or null if the item was never bound.
        clickListener.onClick(boundView);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
        boundView = holder.itemView;
        holder.bind(iconRes, textRes);
        final Drawable icon = holder.icon.getDrawable();
        // Both checks are needed: the flag alone does not make a plain bitmap animatable, and an
        // animatable drawable is left still unless the flag was set.
        if (animatedIcon && icon instanceof Animatable) {
            ((Animatable) icon).start();
        }
    }

    /** The icon and text of a menu entry. */
    public static class ViewHolder extends FlexibleViewHolder {
        final ImageView icon;
        final TextView text;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            icon = view.findViewById(R.id.makeupMenuIcon);
            text = view.findViewById(R.id.makeupMenuText);
        }

        void bind(int iconRes, int textRes) {
            icon.setImageResource(iconRes);
            text.setText(textRes);
        }
    }
}
