/*
 * Shows hair dye palettes in a list whose rows are either an "original" entry for a palette
 * without colours or a texture swatch of the palette's first colour. setItems passes the palettes
 * to the base class, then loads each palette's plist and refreshes all rows on the main thread
 * once loading finishes. getItemViewType picks the row kind for each position, the ViewType enum
 * builds the matching holder, and that holder's bindItem draws the row.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.rx.MainScheduler;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImagePathResolver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

public class HairDyePaletteAdapter extends ColorListAdapter<ColorListAdapter.ColorItem, HairDyePaletteAdapter.PaletteViewHolder>
{
    HairDyePaletteAdapter(Activity activity)
    {
        // The factories are passed in declaration order, so a ViewType's ordinal equals its
        // position in this list.
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    @SuppressLint("CheckResult")
    public void setItems(Iterable<SkuUnit2.Palette> paletteList)
    {
        // The list updates at once and is refreshed a second time when the prefetch completes.
        super.setItems(paletteList);

        // The lint check is suppressed because the disposable from subscribe is not kept; only
        // success triggers the refresh.
        createPrefetchCompletable(paletteList).subscribe(this::notifyItemsChanged, MainScheduler.ERROR_CONSUMER);
    }

    public static io.reactivex.Completable createPrefetchCompletable(Iterable<SkuUnit2.Palette> paletteList)
    {
        // One path per palette, in list order; duplicates are not removed.
        List<String> plistPaths = new ArrayList<>();
        for (SkuUnit2.Palette palette : paletteList)
        {
            plistPaths.add(palette.getPlistPath());
        }

        final VenusHelper venusHelper = VenusHelper.getInstance();
        return venusHelper
                .loadPalettes(plistPaths)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .ignoreElement();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The ordinal is returned as the view type, which lines up with the factory order given in
        // the constructor.
        return (isOriginal(getItem(position).getPalette())
                ? ViewType.ORIGINAL
                : ViewType.COLOR).ordinal();
    }

    static boolean isOriginal(SkuUnit2.Palette palette)
    {
        List<YMKPrimitiveData.Color> colors = palette.getColors();

        // A null colour list is treated the same as an empty one.
        return (colors == null || colors.isEmpty());
    }

    /** Colours picked for a palette are kept on a palette row, not on the original one. */
    boolean isEditable(int position)
    {
        // Out-of-range positions return false before getItem is reached.
        return isValidPosition(position) && !isOriginal(getItem(position).getPalette());
    }

    @Override
    public void onBindViewHolder(final PaletteViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        holder.bindItem(this, getItem(position));
    }

    @Override
    public ColorListAdapter.ColorItem bindItem(SkuUnit2.Palette palette)
    {
        // Each palette is wrapped in a plain ColorItem.
        return new ColorListAdapter.ColorItem(palette);
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PaletteViewHolder>
    {
        ORIGINAL
                {
                    @Override
                    public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        // ORIGINAL rows use the "none" layout with a holder that keeps the empty
                        // bindItem, so no per-item data is drawn.
                        return new PaletteViewHolder.OriginalViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
                    }
                },
        COLOR
                {
                    @Override
                    public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return new PaletteViewHolder.ColorTextureViewHolder(inflater.inflate(R.layout.item_color_hair_dye, parent, false));
                    }
                },
    }

    static class PaletteViewHolder extends ColorListAdapter.ColorViewHolder
    {
        public PaletteViewHolder(View itemView)
        {
            super(itemView);
        }

        /**
         * The default binds nothing; only the texture holder overrides it.
         */
        void bindItem(HairDyePaletteAdapter adapter, ColorItem item)
        {
        }

        private static class OriginalViewHolder extends PaletteViewHolder
        {
            public OriginalViewHolder(View itemView)
            {
                super(itemView);
            }
        }

        private static class ColorTextureViewHolder extends PaletteViewHolder
        {
            final ImageView colorTexture;

            public ColorTextureViewHolder(View itemView)
            {
                super(itemView);
                colorTexture = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
            }

            @Override
            void bindItem(HairDyePaletteAdapter adapter, ColorItem item)
            {
                // Clears the image first, so a recycled row does not briefly show an old texture.
                colorTexture.setImageBitmap(null);

                YMKPrimitiveData.Color colorData;
                // The first colour's texture stands for the whole palette; for example, a palette
                // with colours [A, B] shows A.
                if (item.getPalette().getColors().isEmpty())
                {
                    return;
                }
                else
                {
                    colorData = item.getPalette().getColors().get(0);
                }

                Glide.with(adapter.getActivity())
                        .load(ImagePathResolver.resolve(colorData.getTexturePath(), colorData.getTextureName()))
                        .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                        .into(colorTexture);
            }
        }
    }
}
