/*
 * Supplies the face-contour color list: a default entry drawn as a "none" cell, and palette
 * entries drawn as two-color previews. Each palette becomes a ContourPaletteItem. When that
 * palette is the applied face contour, its colors come from the live look, so the preview matches
 * what is on screen. The ViewType enum builds the holders, and its constant order defines the
 * ordinals that getItemViewType returns. Preview holders draw their swatch buttons from a static
 * bitmap cache keyed by drawable resource id.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import com.pf.common.utility.BitmapUtils;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.cache.BitmapCache;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.ViewTypeFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.ColorChooserPanel;

public class ContourPaletteAdapter
        extends DefaultColorListAdapter<ColorItem, ColorViewHolder>
{
    public ContourPaletteAdapter(Activity context)
    {
        // View types are registered in enum order, so NONE has ordinal 0 and PALETTE ordinal 1;
        // reordering the constants changes what getItemViewType's numbers mean.
        super(context, Arrays.asList(ViewType.values()));
    }

    @Override
    protected List<YMKPrimitiveData.Color> getItemColors(ColorItem item)
    {
        return item.getColors();
    }

    @Override
    protected ColorItem bindItem(SkuUnit2.Palette palette)
    {
        return new ContourPaletteItem(palette);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only the default position gets the NONE cell; every other position is a palette preview.
        final ViewType viewType = isDefaultPosition(position) ? ViewType.NONE : ViewType.PALETTE;
        return viewType.ordinal();
    }

    static class ContourPaletteItem extends ColorItem
    {
        public ContourPaletteItem(SkuUnit2.Palette palette)
        {
            super(palette);
        }

        // Uses the live look's colors when this palette is the one currently applied.
        @Override
        public List<YMKPrimitiveData.Color> getColors()
        {
            final String name = LiveLookManager.getInstance().getFaceContourName(BeautyMode.FACE_CONTOUR);
            final SkuUnit2.Palette palette = getPalette();

            // The applied contour name is compared with this palette's name ignoring case. An
            // empty or null name means no contour is applied, and the palette's own colors are
            // used.
            if (TextUtils.isEmpty(name) || !palette.getName().equalsIgnoreCase(name))
            {
                return super.getColors();
            }

            List<YMKPrimitiveData.Color> list = LiveLookManager.getInstance().getColors(BeautyMode.FACE_CONTOUR);
            // Example: a live name "Warm" matches palette "warm", so a non-empty live list is
            // returned as a read-only view; an empty or null live list still falls back to the
            // palette's colors.
            return list == null || list.isEmpty() ? super.getColors() : Collections.unmodifiableList(list);
        }
    }

    /**
     * Plain holder used for the NONE cell; the nested ColorPreviewHolder adds the swatch panel for
     * palettes.
     */
    static class PaletteViewHolder extends ColorViewHolder
    {
        PaletteViewHolder(View itemView)
        {
            super(itemView);
        }

        static final class ColorPreviewHolder extends PaletteViewHolder
        {
            private final ColorChooserPanel panel;

            ColorPreviewHolder(View itemView)
            {
                super(itemView);
                // The chooser uses only the first two item ids, shows no indicators and numbers
                // its swatches. Its normal and active drawables are built from bitmaps taken from
                // the static cache.
                panel = new ColorChooserPanel.Builder(itemView)
                        .setItemIds(ColorChooserPanel.ITEM_IDS.subList(0, 2))
                        .setIndicatorIds(Collections.<Integer>emptyList())
                        .enableNumbering()
                        .setNormalDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                        .setActiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                        .build();
                // INVISIBLE rather than GONE hides the close icon while keeping its space in the
                // layout.
                findView(R.id.panel_beautify_template_close_icon)
				        .setVisibility(View.INVISIBLE);
            }

            @Override
            public void setColors(List<YMKPrimitiveData.Color> colors)
            {
                panel.setColors(colors);

                itemView.setVisibility(View.VISIBLE);
            }

            // Decodes drawable resources by id; falls back to a 1x1 bitmap when decoding fails.
            private static final BitmapCache<Integer> bitmapCache = new BitmapCache<Integer>(64)
            {
                @Override
                protected Bitmap create(Integer key)
                {
                    // The base cache gets the first try; an invalid result falls through to
                    // decoding the resource directly.
                    Bitmap bitmap = super.create(key);
                    if (BitmapUtils.isValid(bitmap))
                    {
                        return bitmap;
                    }

                    Resources resources = Globals.getInstance().getResources();
                    bitmap = BitmapFactory.decodeResource(resources, key);
                    if (BitmapUtils.isValid(bitmap))
                    {
                        return bitmap;
                    }

                    // Last resort, so create never returns null: a 1x1 ARGB_8888 bitmap, whose
                    // pixels start out transparent.
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
            };

        }
    }

    protected enum ViewType implements ViewTypeFactory<ColorViewHolder>
    {
        NONE
        {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return createHolder(inflater, parent);
            }


            // Not an override; only this constant's body can reach it, where createViewHolder
            // delegates to it.
            public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
            {
                final View v = inflater.inflate(R.layout.item_color_none_eye_color_video, parent, false);
                return new PaletteViewHolder(v);
            }
        },

        PALETTE
        {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return createHolder(inflater, parent);
            }

            public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
            {
                // Palette cells inflate the two-color previewer layout, matching the two item ids
                // the ColorPreviewHolder panel uses.
                final View v =
                        inflater.inflate(R.layout.item_live_palette_color_previewer_two_color, parent, false);
                return new PaletteViewHolder.ColorPreviewHolder(v);
            }
        },
    }
}
