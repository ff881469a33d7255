/*
 * Lists wig patterns behind a leading default row. A "none" layout is used at default positions
 * and a named pattern layout elsewhere. createItems builds the list as the base's default item
 * followed by one PatternItem per pattern, and createItem and createItems both route through
 * createPatternItem. Binding runs the base binding, then the holder's own bindItem, which does
 * nothing for the "none" holder and fills and shows or hides the name for pattern holders.
 * getDefaultPattern walks the rows to find the first pattern whose wig model mode is not COLORED.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.wig;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.FragmentSkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

class WigPatternAdapter extends FragmentSkuListAdapter<WigPatternAdapter.PatternItem, WigPatternAdapter.PatternViewHolder>
{
    @Override
    protected PatternItem createItem(SkuUnit2.Pattern2 pattern)
    {
        return createPatternItem(pattern);
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder>
    {
        NONE
                {
                    @Override
                    public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return new PatternViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
                    }
                },
        PATTERN
                {
                    @Override
                    public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        // Only pattern rows get the name-showing holder, and "none" rows use the
                        // base holder, whose bindItem is empty.
                        return new PatternViewHolder.NameViewHolder(inflater.inflate(R.layout.item_pattern_wig, parent, false));
                    }
                },
    }

    WigPatternAdapter(Fragment fragment, RecyclerView recyclerView)
    {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    /**
     * The default item always sits at index 0. For example, three patterns give four items with
     * the patterns at indexes 1 to 3.
     */
    public final List<PatternItem> createItems(List<SkuUnit2.Pattern2> patterns)
    {
        List items = new ArrayList<>();
        items.add(defaultItem);
        for(SkuUnit2.Pattern2 pattern : patterns)
        {
            items.add(createPatternItem(pattern));
        }
        return items;
    }

    /**
     * The single place items are built, shared by createItem and createItems.
     */
    protected PatternItem createPatternItem(SkuUnit2.Pattern2 pattern)
    {
        return new PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        // The base binding runs first, then the holder adds its own content.
        holder.bindItem(this, getItem(position));
    }

    @Override
    protected int getDefaultViewType()
    {
        // Reports PATTERN, not NONE, so getDefaultPattern's check selects the pattern rows.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position)
    {
        if(isDefaultPosition(position))
            return ViewType.NONE.ordinal();
        else
            return ViewType.PATTERN.ordinal();
    }

    /**
     * Scans rows in order and returns the first PATTERN row whose wig model mode is not COLORED,
     * or Pattern2.EMPTY if none qualifies. For example, rows of none, COLORED and another mode
     * return the third row's pattern.
     */
    SkuUnit2.Pattern2 getDefaultPattern()
    {
        SkuUnit2.Pattern2 default_color_data = SkuUnit2.Pattern2.EMPTY;

        for (int i = 0; i < getItemCount(); i++)
        {
            if (getItemViewType(i) == getDefaultViewType())
            {
                YMKPrimitiveData.Pattern patternData = getItem(i).getPattern().getData();
                if (patternData.getWigModelMode() != YMKPrimitiveData.WigModelMode.COLORED)
                {
                    default_color_data = getItem(i).getPattern();
                    break;
                }
            }
        }
        return default_color_data;
    }

    static class PatternViewHolder extends PatternItemSource.PatternViewHolder
    {
        PatternViewHolder(View itemView)
        {
            super(itemView);
        }

        /**
         * Left empty, so "none" rows get nothing beyond the base binding.
         */
        void bindItem(WigPatternAdapter patternAdapter, PatternItem item)
        {

        }

        private static class NameViewHolder extends PatternViewHolder
        {
            /**
             * Field initializers run after the super constructor, so itemView is already set when
             * findView runs here.
             */
            private final TextView nameView = (TextView) findView(R.id.panel_beautify_template_item_name);

            NameViewHolder(View itemView)
            {
                super(itemView);
            }

            @Override
            void bindItem(WigPatternAdapter patternAdapter, PatternItem item)
            {
                bind(item.getPattern());
                final String displayName = getDisplayName(item);
                nameView.setText(displayName);
                boolean textVisible = !TextUtils.isEmpty(displayName);
                // An activated row keeps its name only when the pattern is not premium, new or
                // hot. For example, an activated premium pattern hides the name, and the same row
                // shows it again when not activated.
                textVisible &= !itemView.isActivated() || (!item.getPattern().isPremium() && !item.getPattern().isNew() && !item.getPattern().isHot());
                nameView.setVisibility(textVisible ? View.VISIBLE : View.GONE);
            }

            /**
             * SKU-named patterns take the name of the WIG SKU; others take the raw name. A missing
             * SKU or any other exception gives an empty name, which hides the text.
             */
            static String getDisplayName(PatternItem item)
            {
                String displayName;
                try
                {
                    displayName = (item.getPattern().getData().isSkuNamed()) ?
                            Objects.requireNonNull(SkuManager2.getInstance().getSku(item.getPattern().getSkuGuid(), true)).getName() : item.getPatternName();
                }
                catch(Exception e)
                {
                    displayName = "";
                }
                return displayName;
            }
        }
    }

    static class PatternItem extends PatternItemSource.PatternItem
    {
        /**
         * Private, so only code inside WigPatternAdapter can create items, via createPatternItem.
         */
        private PatternItem(SkuUnit2.Pattern2 pattern)
        {
            super(pattern);
        }
    }
}
