/*
 * A blank, unselectable row at the end of the makeup menu; its layout alone provides the space, so
 * binding does nothing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu;

import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/** Empty room after the last menu entry, so the last group can scroll to the start. */
public class MenuSpacer extends AbstractFlexibleItem<MenuSpacer.ViewHolder> {

    public MenuSpacer() {
        // Not selectable, so the adapter's selection handling skips this row.
        setSelectable(false);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_spacer;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
    }

    static class ViewHolder extends FlexibleViewHolder {
        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }
}
