/*
 * Turns a sequence of SKU patterns into list rows and, in the Generic variant, shows each one with
 * a single layout. The constructor wraps every template in a PatternItem before handing the list
 * to the base source. Generic reports the same view type for every position and the default, so it
 * has no separate default row. Each bind lets the base class run first, then draws the pattern's
 * thumbnail and sets its localized name text.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.lipstick;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

/**
 * Subclasses choose the view types. This base only converts templates to items.
 */
abstract class LipstickPatternAdapter extends PatternItemSource<LipstickPatternAdapter.PatternItem, LipstickPatternAdapter.PatternViewHolder>
{
    LipstickPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<? extends ItemEventAdapter.ViewTypeFactory<PatternViewHolder>> panelWidget, Iterable<SkuUnit2.Pattern2> templateList)
    {
        super(fragment, recyclerView, panelWidget);
        // The Iterable is read once, in order, so later changes to it do not reach the adapter.
        List<PatternItem> pattern = new ArrayList<>();
        for(SkuUnit2.Pattern2 item : templateList)
            pattern.add(new PatternItem(item));
        setItems(pattern);
    }

    /**
     * Has one view type, so a position the base treats as default still gets the pattern layout.
     */
    static class Generic extends LipstickPatternAdapter
    {
        Generic(Fragment fragment, RecyclerView recyclerView, Iterable<SkuUnit2.Pattern2> templateList)
        {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), templateList);
        }

        @Override
        protected int getDefaultViewType()
        {
            // Matches getItemViewType, so default and normal rows both resolve to PATTERN.
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public void onBindViewHolder(PatternViewHolder holder, int position)
        {
            super.onBindViewHolder(holder, position);


            // The name comes from the pattern's name key, mapped to a string resource by
            // PanelDataCenter and read through the global context, then written to the row's text
            // view.
            PatternItem item = getItem(position);
            holder.bind(item.getPattern()); // the thumbnail its template gives
            // The sample is assumed to be a YMKPrimitiveData.Pattern; other sample types would throw
            // ClassCastException here.
            int nameId = PanelDataCenter.getNameResId(item.getPattern().getData().getInfo().getNameKey());

            ((TextView)holder.itemView.findViewById(R.id.camera_lipstick_pattern_text)).setText(Globals.getInstance().getString(nameId));
        }

        /**
         * With a single constant, ordinal 0 is the only view type this adapter produces.
         */
        enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder>
        {
            PATTERN
            {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_lipstick, parent, false);
                    return new PatternViewHolder(view);
                }
            },
        }
    }

    /**
     * Adds nothing to the base holder. It exists so the adapter's generic types name a
     * lipstick-specific holder.
     */
    public static class PatternViewHolder extends PatternItemSource.PatternViewHolder
    {
        PatternViewHolder(View itemView) { super(itemView); }
    }

    public static final class PatternItem extends PatternItemSource.PatternItem
    {
        PatternItem(SkuUnit2.Pattern2 pattern)
        {
            super(pattern);
        }
    }
}
