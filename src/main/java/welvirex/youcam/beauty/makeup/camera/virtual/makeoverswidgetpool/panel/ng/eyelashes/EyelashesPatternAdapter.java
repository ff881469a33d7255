/*
 * Lists eyelash pattern SKUs for a fragment, with a default item placed ahead of the patterns by
 * buildItems. Items are PatternItemData wrappers made through createPatternItem. Both buildItems
 * and the base class's createItem hook go through it, so overriding it changes both paths.
 * getItemViewType returns NONE only for a non-builtin pattern at the default position; every other
 * case, a null item included, gets PATTERN. On bind, each row's name label is set from its item.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.FragmentSkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

class EyelashesPatternAdapter extends FragmentSkuListAdapter<EyelashesPatternAdapter.PatternItemData, EyelashesPatternAdapter.PatternViewHolder> {
    EyelashesPatternAdapter(Fragment fragment, final RecyclerView view) {
        // The order of ViewType.values() fixes the ordinals that getItemViewType and
        // getDefaultViewType return.
        super(fragment, view, Arrays.asList(ViewType.values()));

    }

    @Override
    protected PatternItemData createItem(SkuUnit2.Pattern2 pattern) {
        // Routes the base class's item creation through createPatternItem.
        return createPatternItem(pattern);
    }

    /**
     * NONE is ordinal 0 and PATTERN is ordinal 1, following declaration order.
     */
    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pattern_original_feature, parent, false);
                return new PatternViewHolder(itemView);
            }
        },

        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(itemView);
            }
        },
    }

    List<PatternItemData> buildItems(List<SkuUnit2.Pattern2> patterns) {
        // For patterns [p, q] the result is [default, p, q], so pattern i sits at position i + 1.
        // An empty input gives just [default].
        final List items = new ArrayList<>();
        items.add(defaultItem);

        for (SkuUnit2.Pattern2 pattern : patterns) {
            items.add(createPatternItem(pattern));
        }

        return items;
    }

    protected PatternItemData createPatternItem(SkuUnit2.Pattern2 pattern) {
        return new PatternItemData(pattern);
    }

    static class PatternItemData extends PatternItemSource.PatternItem {

        PatternItemData(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }

        PatternItemData() {}
    }

    static class PatternViewHolder extends PatternItemSource.PatternViewHolder {

        PatternViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final PatternItemData item = getItem(position);
        // Runs after the base bind, so this name overrides any label the base class set.
        holder.setPatternName(item.getName());
    }

    @Override
    protected int getDefaultViewType() {
        // Reports PATTERN (ordinal 1) to the base class as its default view type.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // A null item or a builtin pattern gets PATTERN. A non-builtin pattern gets NONE at the
        // default position and PATTERN elsewhere. getItem is called twice, once for the null check
        // and once for the pattern.
        if (getItem(position) != null && getItem(position).getPattern().isNotBuiltin()) {
            final ViewType type = isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN;
            return type.ordinal();
        }
        return ViewType.PATTERN.ordinal();
    }
}
