/*
 * Lists contour patterns in a fragment-hosted RecyclerView with a single PATTERN view type.
 * setPatterns wraps each pattern in a PatternItemSource.PatternItem, not the PatternItemView one,
 * and hands the whole list to setItems. onBindViewHolder lets the base class bind first, then
 * passes the item's pattern to the holder.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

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
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.ViewTypeFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource.PatternItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource.PatternViewHolder;

public class ContourPatternAdapter
        extends FragmentSkuListAdapter<PatternItem, PatternViewHolder>
{
    ContourPatternAdapter(Fragment fragment, RecyclerView rv)
    {
        super(fragment, rv, Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getDefaultViewType()
    {
        // Both the default type and every position map to PATTERN, the enum's only constant, so
        // the ordinal is always 0.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position)
    {
        return ViewType.PATTERN.ordinal();
    }

    public final void setPatterns(Iterable<SkuUnit2.Pattern2> patterns)
    {
        // A fresh list replaces the items in one call and keeps input order. An empty iterable
        // yields an empty list, and a null one throws NullPointerException in the loop.
        List<PatternItem> items = new ArrayList<>();
        for (SkuUnit2.Pattern2 pattern : patterns)
        {
            items.add(new PatternItem(pattern));
        }

        setItems(items);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position)
    {
        // Base binding runs first, so whatever the base class sets on the holder is in place
        // before the pattern is bound.
        super.onBindViewHolder(holder, position);

        final PatternItem item = getItem(position);
        holder.bind(item.getPattern());
    }

    @Override
    protected PatternItem createItem(SkuUnit2.Pattern2 pattern)
    {
        return null;
    }

    enum ViewType implements ViewTypeFactory<PatternViewHolder>
    {
        PATTERN
        {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return createHolder(inflater, parent);
            }


            // Only this constant's body can reach it. It inflates item_contour_pattern without
            // attaching it to the parent, as RecyclerView requires.
            public PatternViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
            {
                final View v = inflater.inflate(R.layout.item_contour_pattern, parent, false);
                return new PatternViewHolder(v);
            }
        },

    }
}
