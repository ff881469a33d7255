/*
 * Drives the eye-shadow pattern list on top of PatternItemSource, using a single PATTERN view
 * type. Binding first runs the base class logic and then hands the item's pattern to the holder.
 * toString is for debugging: it prints the selected item, if there is one, and every item, each
 * shown by its GUID. Every pattern item reports that it is not new.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;

import java.util.Arrays;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

final class EyeShadowPatternAdapter extends PatternItemSource<EyeShadowPatternAdapter.PatternItem, EyeShadowPatternAdapter.PatternViewHolder>
{
    EyeShadowPatternAdapter(final Fragment fragment, RecyclerView recyclerView)
    {
        // ViewType.values() holds only PATTERN, so the factory list has one entry, at ordinal 0.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);
        // The base bind runs first, so the holder receives the pattern after any shared state has
        // been applied.
        holder.bind(getItem(position).getPattern());
    }

    @Override
    public String toString()
    {
        // The "activated" part is printed only when a selection exists, so getSelectedItem is
        // never called without one.
        if (hasSelection())
        {
            return "{ activated=" + getSelectedItem() +
                    ", mItems=" + Joiner.on(", ").join(items) +
                    " }";
        }
        else
        {
            return "{ mItems=" + Joiner.on(", ").join(items) +
                    " }";
        }
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder>
    {
        PATTERN;

        @Override
        public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
        {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_edit, parent, false);
            return new PatternViewHolder(view);
        }
    }

    static class PatternViewHolder extends PatternItemSource.PatternViewHolder
    {
        PatternViewHolder(final View view) {
            super(view);
        }
    }

    public static final class PatternItem extends PatternItemSource.PatternItem
    {
        PatternItem(final SkuUnit2.Pattern2 pattern)
        {
            super(pattern);
        }

        @Override
        public String toString()
        {
            // Returning the GUID makes Joiner print each item as its pattern identifier, for
            // example "{ mItems=a, b }".
            return getGuid();
        }

        @Override
        public boolean isNew()
        {
            // A constant false, so these items are never flagged as new whatever the pattern
            // holds.
            return false;
        }
    }

    @Override
    protected int getDefaultViewType()
    {
        // Matches the single constant's ordinal, 0.
        return ViewType.PATTERN.ordinal();
    }
}
