package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

/** The makeup menu's adapter: entries, groups that expand to their sub items, and a spacer. */
public class MenuAdapter extends FlexibleAdapter<AbstractFlexibleItem> {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public MenuAdapter(List<AbstractFlexibleItem<? extends FlexibleViewHolder>> items, Object listener) {
        super((List) items, listener);
    }
}
