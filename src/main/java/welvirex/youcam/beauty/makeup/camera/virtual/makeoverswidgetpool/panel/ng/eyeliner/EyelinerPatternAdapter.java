/*
 * Shows eyeliner patterns in a recycler view as one row for each Pattern2, in the given order, all
 * using a single layout. Items are built in the constructor. Each bind lets the superclass bind
 * first and then hands the row's pattern to the holder. The nested holder and item classes only
 * pass their argument on to the PatternItemSource base types.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeliner;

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
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

class EyelinerPatternAdapter extends PatternItemSource<EyelinerPatternAdapter.EyelinerPatternItem, EyelinerPatternAdapter.EyelinerPatternViewHolder>
{
    EyelinerPatternAdapter(Fragment parent, RecyclerView recyclerView, List<SkuUnit2.Pattern2> patternList)
    {
        super(parent, recyclerView, Arrays.asList(EyelinerPatternAdapter.ViewType.values()));
        // Wraps each pattern in list order; an empty list gives an adapter with no rows.
        List<EyelinerPatternAdapter.EyelinerPatternItem> list = new ArrayList<>();

        for(SkuUnit2.Pattern2 pattern : patternList)
        {
            list.add(new EyelinerPatternAdapter.EyelinerPatternItem(pattern));
        }

        this.setItems(list);
    }

    @Override
    public void onBindViewHolder(EyelinerPatternAdapter.EyelinerPatternViewHolder holder, int position)
    {
        // The superclass binds first, and the holder's bind then receives the pattern of this
        // row's item.
        super.onBindViewHolder(holder, position);
        EyelinerPatternAdapter.EyelinerPatternItem item = this.getItem(position);
        holder.bind(item.getPattern());
    }

    /**
     * Every position uses the PATTERN view type, which matches getDefaultViewType.
     */
    @Override
    public int getItemViewType(int position)
    {
        return EyelinerPatternAdapter.ViewType.PATTERN.ordinal();
    }

    @Override
    protected int getDefaultViewType()
    {
        return EyelinerPatternAdapter.ViewType.PATTERN.ordinal();
    }

    static class EyelinerPatternViewHolder extends PatternItemSource.PatternViewHolder
    {
        EyelinerPatternViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    static class EyelinerPatternItem extends PatternItemSource.PatternItem
    {
        EyelinerPatternItem(SkuUnit2.Pattern2 pattern)
        {
            super(pattern);
        }
    }

    /**
     * There is a single constant, so PATTERN's ordinal 0 is the only view type id. It inflates
     * item_pattern_feature without attaching, using an inflater taken from the container's
     * context.
     */
    static enum ViewType implements ItemEventAdapter.ViewTypeFactory<EyelinerPatternAdapter.EyelinerPatternViewHolder>
    {
        PATTERN
                {
                    @Override
                    public EyelinerPatternAdapter.EyelinerPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup container) {
                        return this.createHolder(inflater, container);
                    }

                    public EyelinerPatternAdapter.EyelinerPatternViewHolder createHolder(LayoutInflater inflater, ViewGroup container) {
                        View item = LayoutInflater.from(container.getContext()).inflate(R.layout.item_pattern_feature, container, false);
                        return new EyelinerPatternAdapter.EyelinerPatternViewHolder(item);
                    }
                }
    }
}
