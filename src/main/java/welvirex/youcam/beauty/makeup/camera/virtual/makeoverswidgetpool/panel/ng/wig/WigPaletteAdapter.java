/*
 * Shows wig palettes as color swatches in a single-layout list. Every row uses a holder that sets
 * a hair texture image once at construction. Each bind colors the swatch from the palette's first
 * color at partial transparency and tags it with that color's serial number. Palettes are wrapped
 * one-to-one into ColorItems, with no default or "none" row type.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.wig;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

class WigPaletteAdapter extends ColorListAdapter<ColorListAdapter.ColorItem, WigPaletteAdapter.ColorViewHolder>
{
    @Override
    public int getItemViewType(int position)
    {
        // There is no default row type, so every position, including any the base treats as
        // default, uses the color layout.
        return ViewType.COLOR.ordinal();
    }

    WigPaletteAdapter(Activity activity)
    {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public ColorItem bindItem(SkuUnit2.Palette palette)
    {
        return new ColorItem(palette);
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorViewHolder>
    {
        COLOR
                {
                    @Override
                    public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        View view = inflater.inflate(R.layout.item_color_feature, parent, false);
                        return new ColorViewHolder(view);
                    }
                },
    }

    public static class ColorViewHolder extends ColorListAdapter.ColorViewHolder
    {
        public ColorViewHolder(View itemView)
        {
            super(itemView);
            // Set once at creation, so the texture stays through every rebind of a recycled
            // holder.
            ImageView textureView = (ImageView) findView(R.id.colorItemColorTexture);
            textureView.setImageResource(R.drawable.texture_hair);
        }

        @Override
        public final void setColors(List<YMKPrimitiveData.Color> color)
        {
            // An empty list leaves the view untouched, so a recycled holder keeps the previous
            // row's color.
            if(!color.isEmpty())
            {
                final YMKPrimitiveData.Color rgbValue = color.get(0);
                setSerialNumberColor(rgbValue);
                // Alpha 204 out of 255 is 80% opacity. Only the first color is shown, and any
                // others are ignored.
                colorView.setBackgroundColor(Color.argb(204, rgbValue.getRed(), rgbValue.getGreen(), rgbValue.getBlue()));
            }
        }
    }
}
