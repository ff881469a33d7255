/*
 * Lists mascara palettes as plain colour swatches behind a default item. The constructor fixes the
 * list once as the default item followed by the palettes. getItemViewType returns NONE's ordinal
 * for the default position and COLOR's for every other position, and these ordinals match the
 * order of the factories passed to the base class, which then inflate the layouts.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes;

import com.pf.common.utility.CollectionUtils;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

class MascaraPaletteAdapter
    extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder>
{

    /**
     * Constant order sets the ordinals: NONE is 0 and COLOR is 1, matching the list given to
     * super.
     */
    enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorListAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },

        COLOR {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Swatch row built from the parent's context, with no subclass holder, so only the
                // base ColorViewHolder binding applies.
                final View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);

                return new ColorListAdapter.ColorViewHolder(itemLayout);
            }
        },
    }

    MascaraPaletteAdapter(Activity activity,
                          final List<SkuUnit2.Palette> colors)
    {
        super(activity, Arrays.asList(ViewType.values()));
        // For palettes [a, b] the items are [default, a, b]; an empty palette list leaves only the
        // default item.
        setItems(CollectionUtils.concat(Collections.singletonList(defaultItem), toItems(colors)));
    }

    @Override
    public int getItemViewType(int position) {
        // The default position maps to NONE (0); every other position maps to COLOR (1).
        final ViewType type = isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR;
        return type.ordinal();
    }

    @Override
    public ColorListAdapter.ColorItem bindItem(SkuUnit2.Palette skuColor) {
        // Each palette becomes a plain ColorItem with nothing added.
        return new ColorListAdapter.ColorItem(skuColor);
    }
}
