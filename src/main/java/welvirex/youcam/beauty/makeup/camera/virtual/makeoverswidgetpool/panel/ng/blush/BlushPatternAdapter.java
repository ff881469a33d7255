/*
 * Lists blush patterns as cells of one kind for a fragment's RecyclerView. The constructor wraps
 * each pattern in a PatternItem in the given order and hands the list to the base adapter. Binding
 * runs the base adapter's step, then draws that position's pattern into the holder. An empty
 * pattern list gives an empty adapter.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.blush;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.FragmentSkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

/** Blush patterns, one cell a pattern (the "none" choice is the palette list's first cell). */
final class BlushPatternAdapter extends FragmentSkuListAdapter<BlushPatternAdapter.PatternItem, BlushPatternAdapter.PatternViewHolder> {

    /**
     * The only layout factory, inflating the pattern cell without attaching it to the parent.
     */
    private static final ItemEventAdapter.ViewTypeFactory<PatternViewHolder> PATTERN =
            (inflater, parent) -> new PatternViewHolder(inflater.inflate(R.layout.item_pattern_feature, parent, false));

    BlushPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<SkuUnit2.Pattern2> patterns) {
        // With a single factory in the list, the only view type is index 0, which
        // getDefaultViewType returns.
        super(fragment, recyclerView, Collections.singletonList(PATTERN));
        final List<PatternItem> items = new ArrayList<>();
        for (SkuUnit2.Pattern2 pattern : patterns) {
            items.add(createItem(pattern));
        }
        setItems(items);
    }

    @Override
    protected PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return new PatternItem(pattern);
    }

    @Override
    protected int getDefaultViewType() {
        return 0;
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        // The base binding runs first; the pattern of the item at this position is then drawn into
        // the holder.
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position).getPattern());
    }

    /**
     * Narrows the shared item type to this adapter's generic parameter; it adds nothing of its
     * own.
     */
    static final class PatternItem extends PatternItemSource.PatternItem {
        PatternItem(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }
    }

    /**
     * Narrows the shared holder type the same way, so the factory and adapter agree on one class.
     */
    static final class PatternViewHolder extends PatternItemSource.PatternViewHolder {
        PatternViewHolder(View view) {
            super(view);
        }
    }
}
