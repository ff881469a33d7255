/*
 * Builds the color-swatch list adapters for consultation mode, one per feature family, on top of
 * DefaultColorListAdapter. The base class wraps each palette in a ColorItem, redraws the selection
 * state on every bind and gives the default (turn-off) position a spoken description. Each
 * subclass passes its own ViewType enum values as the factory list and maps the default position
 * to NONE and the other positions to a COLOR ordinal. Every factory picks an accessibility layout
 * whenever ConsultationModeUnit.isAutoEnabled() is true. The hair-dye variant loads palette
 * textures with Glide, and the lipstick variant tints pattern masks for holographic shades using a
 * cache of palette info.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.AppContext;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelDataState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelDataState.PaletteInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PatternQuery;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImagePathResolver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.ViewTypeFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;

class MultiBrandPaletteAdapter extends DefaultColorListAdapter<ColorItem, ColorViewHolder>
{
    /**
     * Used only to name the feature in the default item's accessibility description.
     */
    private final SkuBeautyMode.FeatureMode featureMode;

    private MultiBrandPaletteAdapter(Activity activity, List<? extends ViewTypeFactory<ColorViewHolder>> factories, SkuBeautyMode.FeatureMode featureMode)
    {
        super(activity, factories);
        this.featureMode = featureMode;
    }

    @Override
    protected ColorItem bindItem(SkuUnit2.Palette palette)
    {
        return new ColorItem(palette);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        // Selection is reapplied on every bind because recycled holders would otherwise keep the
        // highlight of the position they showed before.
        holder.setItemSelected(position == this.getSelectedPosition());

        // The description is three resource pieces joined with no separator: turn-off text, then
        // the feature name from ViewUtils.getFeatureName, then the button text.
        if (isDefaultPosition(position)) {
            Resources resources = AppContext.getContext().getResources();
            holder.itemView.setContentDescription(
                    resources.getString(R.string.accessibility_turn_off) +
                            ViewUtils.getFeatureName(featureMode) +
                            resources.getString(R.string.accessibility_button));
        }
    }

    /**
     * Hair-dye list whose colored swatches show a texture image rather than a flat color.
     */
    static class LiveHairPaletteAdapter extends MultiBrandPaletteAdapter
    {
        LiveHairPaletteAdapter(Activity activity)
        {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.HAIR_DYE);
        }

        @Override
        public void setItems(Iterable<SkuUnit2.Palette> newItems)
        {
            List<ColorItem> items = toItems(newItems);
            // Overwrites whatever palette came first with the adapter's default "none" item.
            // set(0) needs toItems to return at least one element.
            items.set(0, defaultItem);
            setItems(items);

            // Once the palette textures are prefetched, notifyItemsChanged runs so the bound
            // swatches rebind. Errors are passed to MainScheduler.ERROR_CONSUMER.
            HairDyePaletteAdapter.createPrefetchCompletable(newItems).subscribe(this::notifyItemsChanged, MainScheduler.ERROR_CONSUMER);
        }

        @Override
        public int getItemViewType(int position)
        {
            // The default position gets this class's NONE ordinal. Other positions get the COLOR
            // ordinal from OneBrandPaletteAdapter.LiveHairPaletteAdapter.ViewType.
            return this.isDefaultPosition(position) ? ViewType.NONE.ordinal() : OneBrandPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal();
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position)
        {
            super.onBindViewHolder(holder, position);

            // The cast relies on every factory in this adapter's list returning a
            // LiveHairViewHolder subclass.
            LiveHairViewHolder liveHairViewHolder = (LiveHairViewHolder)holder;
            liveHairViewHolder.bind(this, getItem(position));
        }

        static class LiveHairViewHolder extends ColorViewHolder
        {
            public LiveHairViewHolder(View itemView)
            {
                super(itemView);
            }

            /**
             * Does nothing by default, so the NONE holder, which does not override it, shows only
             * its inflated layout.
             */
            void bind(MultiBrandPaletteAdapter adapter, ColorItem item)
            {
            }

            private static class NoneViewHolder extends LiveHairViewHolder
            {
                public NoneViewHolder (View itemView) {
                    super(itemView);
                }
            }

            private static class ColorTextureViewHolder extends LiveHairViewHolder
            {
                final ImageView texture;

                public ColorTextureViewHolder(View itemView)
                {
                    super(itemView);
                    texture = (ImageView)itemView.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bind(MultiBrandPaletteAdapter adapter, ColorItem item)
                {
                    // Clearing first stops a recycled holder from showing the previous texture
                    // while Glide loads. It also leaves the swatch blank when the palette has no
                    // colors.
                    texture.setImageBitmap(null);
                    if (item.getPalette().getColors().isEmpty())
                        return;

                    // Only the first color's texture is shown, resolved from its texture GUID and
                    // path.
                    YMKPrimitiveData.Color colorEntry = item.getPalette().getColors().get(0);
                    Glide.with(adapter.getActivity())
                            .load(ImagePathResolver.resolve(colorEntry.getTextureGuid(), colorEntry.getTexturePath()))
                            .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade()).into(texture);
                }
            }
        }

        /**
         * Declaration order matters. The factory list is values(), so each constant's ordinal is
         * also its index as a view type.
         */
        enum ViewType implements ViewTypeFactory<ColorViewHolder>
        {
            NONE {
                @Override
                public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    return new LiveHairViewHolder.NoneViewHolder(
                            inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    return new LiveHairViewHolder.ColorTextureViewHolder(
                            inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_hair_dye_item_color, parent, false));
                }
            }
        }
    }

    static class LipstickPaletteAdapter extends MultiBrandPaletteExAdapter
    {
        /**
         * Loads the lipstick pattern thumbnails and is bound to the activity passed to the
         * constructor.
         */
        final ImageLoader2 imageLoader;
        /**
         * An unbounded Guava cache keyed by palette GUID, so each palette's info is read through
         * load() at most once per adapter unless loading fails. Guava rejects a null from the
         * loader, and getPalette turns that into EMPTY.
         */
        private final LoadingCache<String, PaletteInfo> cache = CacheBuilder.newBuilder().build(CacheLoader.from(key -> load(key)));


        LipstickPaletteAdapter(Activity activity)
        {
            super(activity, SkuBeautyMode.FeatureMode.LIPSTICK);
            imageLoader = ImageLoader2.with(activity);
        }

        private static PaletteInfo load(String paletteId)
        {
            // Always looks up palette info under the holographic lipstick type name, whatever the
            // palette's own pattern is.
            return PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName(), paletteId);
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position)
        {
            super.onBindViewHolder(holder, position);
            holder.bindItem(getItem(position).getPalette());

            SQLiteDatabase db = YmkDatabaseHelper.getReadableDatabase2();

            // Reads the pattern GUIDs linked to this palette's data GUID with no source-type
            // filter, on the UI thread during every bind.
            List<String> patternIdList = PatternQuery.getPatternGuids(db,
                    getItem(position).getPalette().getData().getGuid(), (YMKPrimitiveData.SourceType)null);

            // An empty or null list gives "". maskIconKey is then null and no drawable loads, so
            // the else branch below clears the mask.
            String patternId = CollectionUtils.isEmpty((Collection)patternIdList) ? "" : patternIdList.get(0);
            String maskIconKey = !TextUtils.isEmpty(patternId) ? YMKPrimitiveData.LipstickType.fromName(patternId).getThumbnailPath() : null;
            BitmapDrawable maskBitmapDrawable = !TextUtils.isEmpty(maskIconKey) ? imageLoader.load(maskIconKey) : null;
            // Holographic patterns need both the pattern check and a loaded thumbnail. They get a
            // tinted mask plus a gloss overlay. Every other case, including a missing thumbnail,
            // sets the plain mask or null.
            if (YMKPrimitiveData.isHolographic(patternId) && maskBitmapDrawable != null)
            {
                PaletteInfo paletteInfo = getPalette(getItem(position).getPalette().getGuid(), cache);
                // Compared by identity with PanelDataState.EMPTY, which getPalette returns on any
                // failure. In that case the mask is tinted with YMKPrimitiveData.DEFAULT_COLOR.
                int maskColor = (paletteInfo != PanelDataState.EMPTY) ? paletteInfo.getColor() : YMKPrimitiveData.DEFAULT_COLOR;
                holder.setMaskBitmapWithColor(maskBitmapDrawable.getBitmap(), maskColor);

                // The gloss image is loaded through a loader bound to the item view rather than
                // the adapter's imageLoader field. If it fails to load, null is passed to
                // setGlossBitmap.
                BitmapDrawable glossBitmapDrawable = ImageLoader2.with(holder.itemView)
                        .load(YMKPrimitiveData.getGlossMaskPath());
                holder.setGlossBitmap((glossBitmapDrawable != null) ? glossBitmapDrawable.getBitmap() : null);
            }
            else
                holder.setMaskBitmap((maskBitmapDrawable != null) ? maskBitmapDrawable.getBitmap() : null);
        }

        // Falls back to the empty entry when the palette can't be loaded.
        private static PaletteInfo getPalette(String id, LoadingCache<String, PaletteInfo> cache)
        {
            // Any failure from the cache, including a loader exception, returns PanelDataState.EMPTY
            // so binding never throws; callers compare against EMPTY by identity.
            try
            {
                return cache.get(id);
            }
            catch (Throwable throwable)
            {
                return PanelDataState.EMPTY;
            }
        }
    }

    /**
     * Same NONE/COLOR split as LivePaletteAdapter, but the non-accessibility layouts are the "_ex"
     * variants. The lipstick list builds on it.
     */
    static class MultiBrandPaletteExAdapter extends MultiBrandPaletteAdapter
    {
        MultiBrandPaletteExAdapter(Activity activity, SkuBeautyMode.FeatureMode featureMode)
        {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Index 0 of the factory list is NONE and index 1 is COLOR, matching the enum
            // ordinals.
            return (this.isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements ViewTypeFactory<ColorViewHolder>
        {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    // Builds a plain ColorViewHolder. The none layout switches to the
                    // accessibility variant when auto mode is on.
                    return new ColorViewHolder(
                            inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none_ex, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    return new ColorViewHolder(
                            inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.consultation_camera_item_accessibility_color : R.layout.item_color_ex, parent, false));
                }
            }
        }
    }

    /**
     * General-purpose list that uses the standard consultation color and none layouts.
     */
    protected static class LivePaletteAdapter extends MultiBrandPaletteAdapter
    {
        public LivePaletteAdapter(Activity activity, SkuBeautyMode.FeatureMode featureMode)
        {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(int position)
        {
            // The default position uses the NONE factory and every other position uses COLOR.
            return (this.isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements ViewTypeFactory<ColorViewHolder>
        {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    // Shares the accessibility none layout with the other adapters and differs
                    // only in the standard none layout.
                    return new ColorViewHolder(
                            inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    // Uses the same accessibility color layout as the other variants. Only the
                    // standard color layout is specific to this adapter.
                    return new ColorViewHolder(
                            inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_item_color, parent, false));
                }
            }
        }
    }
}
