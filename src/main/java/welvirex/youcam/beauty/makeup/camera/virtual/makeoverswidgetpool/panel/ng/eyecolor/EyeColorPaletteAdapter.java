/*
 * Supplies color swatches to an eye-color panel list, using a single view type. Every position
 * maps to COLOR, which inflates the color layout into this file's ColorViewHolder. bindItem turns
 * each palette into this file's ColorItem through createColorItem.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyecolor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

final class EyeColorPaletteAdapter extends ColorListAdapter<EyeColorPaletteAdapter.ColorItem, EyeColorPaletteAdapter.ColorViewHolder> {
    public EyeColorPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(int position) {
        // ViewType has only one entry, so the ordinal is always 0 whatever the position, and no
        // position gets a separate default or "none" cell.
        return ViewType.COLOR.ordinal();
    }

    @Override
    public ColorItem bindItem(SkuUnit2.Palette palette) {
        // bindItem and any direct caller of createColorItem get the same ColorItem wrapping of the
        // palette.
        return createColorItem(palette);
    }

    public ColorItem createColorItem(SkuUnit2.Palette palette) {
        return new ColorItem(palette);
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new ColorViewHolder(view);
            }
        }
    }

    public static class ColorItem extends ColorListAdapter.ColorItem {
        public ColorItem(SkuUnit2.Palette palette) {
            super(palette);
        }
    }

    public static class ColorViewHolder extends ColorListAdapter.ColorViewHolder {
        public ColorViewHolder(View view) {
            super(view);
        }
    }
}
