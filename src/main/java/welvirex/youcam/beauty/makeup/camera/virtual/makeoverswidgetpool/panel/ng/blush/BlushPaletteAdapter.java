/*
 * Lists blush palettes as colour cells behind a leading "none" cell. Each palette becomes a
 * ColorItem through bindItem. The ViewType constants go to the base adapter in values() order, and
 * getItemViewType returns an ordinal, so a view type's number is also its place in that list.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.blush;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

/** Blush colours (and foundation's): the "none" cell first, then one swatch a palette. */
public class BlushPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder> {

    /**
     * Package-level entry that fills the list at once; the protected one below leaves items to a
     * subclass.
     */
    BlushPaletteAdapter(Activity activity, List<SkuUnit2.Palette> palettes) {
        this(activity);
        setItems(palettes);
    }

    protected BlushPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(int position) {
        // The base class's isDefaultPosition marks the "none" cell; every other position is a
        // palette swatch.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    protected ColorListAdapter.ColorItem bindItem(SkuUnit2.Palette palette) {
        return new ColorListAdapter.ColorItem(palette);
    }

    /**
     * The order of the constants fixes which layout each ordinal inflates, so reordering them
     * swaps the "none" and swatch layouts.
     */
    public enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorListAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorListAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }
}
