/*
 * Builds the eyeliner color list for a recycler view: a default entry first, then one ColorItem
 * for each palette. The default entry uses its own "none" layout. View type ids are the ordinals
 * of the nested ViewType enum, and its constants are handed to the superclass as the factories
 * that inflate each row.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeliner;

import com.pf.common.utility.CollectionUtils;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


import java.util.Arrays;
import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

class EyelinerPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder>
{
    EyelinerPaletteAdapter(Activity parent, Iterable<SkuUnit2.Palette> paletteList)
    {
        super(parent, Arrays.asList(EyelinerPaletteAdapter.ViewType.values()));
        // defaultItem is placed first, so the palettes start at position 1, and an empty palette
        // list leaves only the default entry.
        this.setItems(CollectionUtils.concat(Collections.singletonList(defaultItem), this.toItems(paletteList)));
    }

    /**
     * isDefaultPosition selects the NONE layout; every other position uses COLOR.
     */
    @Override
    public int getItemViewType(int position)
    {
        return (this.isDefaultPosition(position)? EyelinerPaletteAdapter.ViewType.NONE: EyelinerPaletteAdapter.ViewType.COLOR).ordinal();
    }

    @Override
    public ColorListAdapter.ColorItem bindItem(SkuUnit2.Palette palette)
    {
        return new ColorListAdapter.ColorItem(palette);
    }

    /**
     * The order of the constants fixes the ordinals used as view type ids, so reordering them
     * changes which layout each id picks.
     */
    enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorListAdapter.ColorViewHolder>
    {
        NONE
                {
                    @Override
                    public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup container)
                    {
                        return this.createHolder(inflater, container);
                    }

                    public ColorListAdapter.ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup container) {
                        return new ColorListAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, container, false));
                    }
                },
        COLOR
                {
                    @Override
                    public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup container)
                    {
                        return this.createHolder(inflater, container);
                    }

                    public ColorListAdapter.ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup container) {
                        // Both constants inflate without attaching to the container, but COLOR
                        // takes its inflater from the container's context and not from the one
                        // passed in.
                        View item = LayoutInflater.from(container.getContext()).inflate(R.layout.item_color_feature, container, false);
                        return new ColorListAdapter.ColorViewHolder(item);
                    }
                }
    }
}
