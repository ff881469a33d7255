/*
 * Feeds color swatches for the eyebrow panel to a list. One default position is shown as a "none"
 * cell and every other position as a color cell. bindItem wraps each palette in a ColorItem, and
 * getItemViewType picks between the two view types in ViewType.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

class EyebrowsPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder> {
    EyebrowsPaletteAdapter(Activity activity, List<SkuUnit2.Palette> palettes) {
        super(activity, Arrays.asList(ViewType.values()));
        setItems(palettes);
    }

    @Override
    public int getItemViewType(int position) {
        ViewType viewType;
        // The default (none) position, it gets the NONE layout
        // instead of a color swatch.
        if (isDefaultPosition(position)) {
            viewType = ViewType.NONE;
        } else {
            viewType = ViewType.COLOR;
        }
        // The ordinal is the type's index in ViewType.values(), the same list passed to the
        // superclass, so NONE is 0 and COLOR is 1.
        return viewType.ordinal();
    }

    @Override
    public ColorListAdapter.ColorItem bindItem(SkuUnit2.Palette palette) {
        return new ColorListAdapter.ColorItem(palette);
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // NONE inflates with the inflater it is given, while COLOR builds one from the
                // parent's context; both return the same holder class.
                View view = inflater.inflate(R.layout.item_color_feature_none, parent, false);
                return new ColorListAdapter.ColorViewHolder(view);
            }
        }, COLOR {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new ColorListAdapter.ColorViewHolder(view);
            }
        }
    }
}
