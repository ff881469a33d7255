/*
 * Supplies the color-palette list adapters for the consultation-mode camera panel: a base adapter
 * that wraps each palette in an advanced color item, marks the selected row and labels the default
 * row for accessibility, plus nested variants for skin tone, live makeup, lipstick and hair dye.
 * Each variant passes its own ViewType enum's values() to the base constructor as view-type
 * factories and returns that enum's ordinal from getItemViewType; values() lists constants in
 * ordinal order, so each ordinal is also that constant's index in the factory list. Variants
 * differ in how they spot the "none" row, which layouts they inflate (accessibility layouts when
 * consultation auto mode is on) and what extra binding follows the base bind.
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
import android.widget.TextView;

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
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImagePathResolver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShadeFinderUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

/**
 * Base adapter shared by every nested variant; the variants keep its selection marking and
 * default-row description and add their own view types and binding on top.
 */
class OneBrandPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder> {

    /**
     * Used only to build the spoken label for the default "turn off" row.
     */
    private final SkuBeautyMode.FeatureMode featureMode;

    public OneBrandPaletteAdapter(Activity activity, List<? extends ItemEventAdapter.ViewTypeFactory<ColorListAdapter.ColorViewHolder>> viewTypeFactories, SkuBeautyMode.FeatureMode fm) {
        super(activity, viewTypeFactories);
        this.featureMode = fm;
    }

    @Override
    protected ColorListAdapter.ColorItem bindItem(SkuUnit2.Palette palette) {
        return new ColorListAdapter.AdvancedColorItem(palette);
    }

    @Override
    public void onBindViewHolder(ColorListAdapter.ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Selection is set again on every bind because holders are recycled; without it a reused
        // holder could keep the highlight of a row it showed before.
        holder.setItemSelected(position == getSelectedPosition());
        if (isDefaultPosition(position)) {
            Resources res = AppContext.getContext().getResources();
            // The three parts are joined with no separator added here, so any spacing must come
            // from the string resources; other rows keep whatever description the base bind gave
            // them.
            holder.itemView.setContentDescription(res.getString(R.string.accessibility_turn_off) + ViewUtils.getFeatureName(this.featureMode) + res.getString(R.string.accessibility_button));
        }
    }

    /**
     * Skin-tone palette for the shade finder, which adds a shade-category label and a best-match
     * icon to each color row.
     */
    static class ShadeFinderPaletteAdapter extends OneBrandPaletteAdapter {

        public ShadeFinderPaletteAdapter(Activity activity) {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.SKIN_TONE);
        }

        @Override
        public int getItemViewType(int position) {
            // The default position gets NONE (ordinal 0) and every other position gets COLOR
            // (ordinal 1).
            return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        @Override
        public void onBindViewHolder(ColorListAdapter.ColorViewHolder holder, int position) {
            // The cast below holds because both factories of this ViewType build
            // ShadeFinderViewHolder subclasses; any new view type added here must do the same.
            super.onBindViewHolder(holder, position);
            ((ShadeFinderViewHolder) holder).bind(this, getItem(position));
        }

        enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ShadeFinderViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ShadeFinderViewHolder.ShadeFinderNoneViewHolder(inflater.inflate(R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ShadeFinderViewHolder.ShadeFinderColorViewHolder(inflater.inflate(R.layout.consultation_camera_shade_finder_item_color, parent, false));
                }
            },
        }

        /**
         * Base holder whose bind does nothing, so the "none" row inherits the empty behavior and
         * only the color row fills in text.
         */
        static class ShadeFinderViewHolder extends ColorListAdapter.ColorViewHolder {

            public ShadeFinderViewHolder(View itemView) {
                super(itemView);
            }

            void bind(OneBrandPaletteAdapter adapter, ColorListAdapter.ColorItem item){}

            private static class ShadeFinderNoneViewHolder extends ShadeFinderViewHolder {

                public ShadeFinderNoneViewHolder(View itemView) {
                    super(itemView);
                }
            }

            private static class ShadeFinderColorViewHolder extends ShadeFinderViewHolder {

                private final TextView categoryText;

                public ShadeFinderColorViewHolder(View itemView) {
                    super(itemView);
                    categoryText = (TextView) itemView.findViewById(R.id.shadeCategoryText);
                }

                @Override
                void bind(OneBrandPaletteAdapter adapter, ColorListAdapter.ColorItem item) {
                    // The palette guid serves as the tone key for both the category lookup and the
                    // label lookup.
                    String tone = item.getPalette().getGuid();
                    List<ShadeFinderUtils.ShadeFinderCategory> categories = ShadeFinderUtils.getItemCategories(tone);
                    // A label is written only when the categories lack NONE; otherwise the text is
                    // cleared so a recycled holder does not keep a label from a former row.
                    if (!categories.contains(ShadeFinderUtils.ShadeFinderCategory.NONE)) {
                        categoryText.setText(ShadeFinderUtils.getItemShadeLabel(tone));
                    } else {
                        categoryText.setText("");
                    }
                    // The hot icon is shown only for tones in the BEST_MATCH category and hidden
                    // otherwise, which also resets recycled holders.
                    setHotIconVisible(categories.contains(ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH));
                }
            }
        }
    }

    /**
     * Live makeup palette that picks its view type by item identity rather than by position.
     */
    protected static class LivePaletteAdapter extends OneBrandPaletteAdapter {

        public LivePaletteAdapter(Activity activity, SkuBeautyMode.FeatureMode fm) {
            super(activity, Arrays.asList(ViewType.values()), fm);
        }

        @Override
        public int getItemViewType(int position) {
            // This is a reference comparison, so only the exact defaultItem instance becomes NONE;
            // an equal but separate item would be given COLOR.
            return (getItem(position) == defaultItem ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {

            NONE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // The layout is fixed when the holder is created, so holders made before auto
                    // mode changes keep the layout they were inflated with until they are created
                    // anew.
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },

            COLOR {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_item_color, parent, false));
                }
            },
        }
    }

    /**
     * Same position-based split as the shade finder, but the non-accessibility color row uses the
     * extended color layout.
     */
    static class LivePaletteExAdapter extends OneBrandPaletteAdapter {

        LivePaletteExAdapter(Activity activity, SkuBeautyMode.FeatureMode fm) {
            super(activity, Arrays.asList(ViewType.values()), fm);
        }

        @Override
        public int getItemViewType(int position) {
            return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {

            NONE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },

            COLOR {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.consultation_camera_item_accessibility_color : R.layout.item_color_ex, parent, false));
                }
            }
        }
    }

    /**
     * Lipstick palette that draws each row from a pattern thumbnail mask and, for holographic
     * patterns, tints it with a cached palette color and adds a gloss layer.
     */
    static class LipstickPaletteAdapter2 extends LivePaletteExAdapter {
        /**
         * Tied to the activity passed in and used to load the pattern thumbnail bitmaps
         * synchronously during bind.
         */
        final ImageLoader2 colorLoader;
        /**
         * Guava cache keyed by palette guid with no size limit or expiry set, so each guid is
         * looked up once and kept for the adapter's life.
         */
        private final LoadingCache<String, PanelDataSource.PanelDataState.PaletteInfo> lipstickCache =
                CacheBuilder.newBuilder().build(new CacheLoader<String, PanelDataSource.PanelDataState.PaletteInfo>() {
                    @Override
                    public PanelDataSource.PanelDataState.PaletteInfo load(String key) {
                        return loadLook(key);
                    }
                });

        /**
         * Always queries under the holographic lipstick type name, which matches the only branch
         * that reads this cache.
         */
        private static PanelDataSource.PanelDataState.PaletteInfo loadLook(String guid) {
            return PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName(), guid);
        }

        public LipstickPaletteAdapter2(Activity activity) {
            super(activity, SkuBeautyMode.FeatureMode.LIPSTICK);
            colorLoader = ImageLoader2.with(activity);
        }

        @Override
        public void onBindViewHolder(ColorListAdapter.ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.bindItem(getItem(position).getPalette());
            // Only the first pattern guid is used; with no patterns the guid is empty, so no
            // thumbnail is loaded and the row gets a null mask.
            final SQLiteDatabase database = YmkDatabaseHelper.getReadableDatabase2();
            List<String> list = PanelDataSource.PatternQuery.getPatternGuids(database, getItem(position).getPalette().getGuid(), (YMKPrimitiveData.SourceType) null);
            String guid = CollectionUtils.isEmpty(list) ? "" : list.get(0);
            String colorResourceGuid = null;
            // fromName is only reached with a non-empty guid, and its thumbnail path becomes the
            // key for the bitmap load.
            if (!TextUtils.isEmpty(guid)) {
                colorResourceGuid = YMKPrimitiveData.LipstickType.fromName(guid).getThumbnailPath();
            }
            BitmapDrawable colorResourceBitmap = null;
            if (!TextUtils.isEmpty(colorResourceGuid)) {
                colorResourceBitmap = colorLoader.load(colorResourceGuid);
            }
            // The holographic branch needs both a holographic pattern and a loaded thumbnail; if
            // the bitmap failed to load, the plain branch runs and clears the mask with null.
            if (YMKPrimitiveData.isHolographic(guid) && colorResourceBitmap != null) {
                PanelDataSource.PanelDataState.PaletteInfo paletteInfo = loadCachedLook(getItem(position).getPalette().getGuid(), lipstickCache);
                // EMPTY is the sentinel that loadCachedLook returns on failure, and it is compared
                // by reference to fall back to the default color.
                int color = paletteInfo != PanelDataSource.PanelDataState.EMPTY ? paletteInfo.getColor() : YMKPrimitiveData.DEFAULT_COLOR;
                holder.setMaskBitmapWithColor(colorResourceBitmap.getBitmap(), color);
                // The gloss mask comes from a fixed path; if it fails to load, null is passed so
                // the holder drops any gloss from a prior row.
                final BitmapDrawable glossBitmap = ImageLoader2.with(holder.itemView)
                        .load(YMKPrimitiveData.getGlossMaskPath());
                holder.setGlossBitmap(glossBitmap != null ? glossBitmap.getBitmap() : null);
            } else {
                holder.setMaskBitmap(colorResourceBitmap != null ? colorResourceBitmap.getBitmap() : null);
            }
        }

        /**
         * Guava's get throws when the loader throws or returns null, and failed loads are not
         * stored, so such a guid is retried on its next bind while this call returns EMPTY.
         */
        private static PanelDataSource.PanelDataState.PaletteInfo loadCachedLook(String guid, LoadingCache<String, PanelDataSource.PanelDataState.PaletteInfo> paletteCache) {
            PanelDataSource.PanelDataState.PaletteInfo paletteInfo = PanelDataSource.PanelDataState.EMPTY;
            try {
                paletteInfo = paletteCache.get(guid);
            } catch (Throwable ignore) {
                // any load failure falls back to the empty palette info
            }
            return paletteInfo;
        }
    }

    /**
     * Hair-dye palette whose first slot is forced to be the "none" item and whose color rows show
     * a texture image.
     */
    static class LiveHairPaletteAdapter extends OneBrandPaletteAdapter {

        LiveHairPaletteAdapter(Activity activity) {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.HAIR_DYE);
        }

        @Override
        public void setItems(Iterable<SkuUnit2.Palette> features) {
            // The first converted item is overwritten, not shifted, so the first palette in
            // features is never shown; features must yield at least one palette, or set(0) throws.
            List<ColorListAdapter.ColorItem> items = toItems(features);
            // the first slot always shows the "none" item
            items.set(0, defaultItem);
            // Calls the overload that takes ready items, not this Iterable override, so there is
            // no recursion.
            setItems(items);
            // Rows are bound at once and refreshed after the hair-dye prefetch completes; a
            // prefetch error goes to the shared error consumer and the rows are not refreshed.
            HairDyePaletteAdapter.createPrefetchCompletable(features).subscribe(this::notifyItemsChanged, MainScheduler.ERROR_CONSUMER);
        }

        @Override
        public int getItemViewType(int position) {
            return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        @Override
        public void onBindViewHolder(ColorListAdapter.ColorViewHolder holder, int position) {
            // Both ViewType factories build LiveHairViewHolder subclasses, which keeps this cast
            // valid.
            super.onBindViewHolder(holder, position);
            ((LiveHairViewHolder) holder).bind(this, getItem(position));
        }

        enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {

            NONE {
                @Override
                public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairViewHolder.LiveHairNoneViewHolder(inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },

            COLOR {
                @Override
                public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairViewHolder.LiveHairColorViewHolder(inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_hair_dye_item_color, parent, false));
                }
            }
        }

        static class LiveHairViewHolder extends ColorListAdapter.ColorViewHolder {
            public LiveHairViewHolder(View itemView) {
                super(itemView);
            }

            void bind(OneBrandPaletteAdapter adapter, ColorListAdapter.ColorItem item){}

            private static class LiveHairNoneViewHolder extends LiveHairViewHolder {
                public LiveHairNoneViewHolder(View itemView) {
                    super(itemView);
                }
            }

            private static class LiveHairColorViewHolder extends LiveHairViewHolder {

                /**
                 * Image view that receives the hair-color texture from Glide.
                 */
                final ImageView colorTexture;

                public LiveHairColorViewHolder(View itemView) {
                    super(itemView);
                    colorTexture = itemView.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bind(OneBrandPaletteAdapter adapter, ColorListAdapter.ColorItem item) {
                    // Cleared first so that a recycled holder shows no stale texture, even when
                    // the early return below skips loading.
                    colorTexture.setImageBitmap(null);
                    if (item.getPalette().getColors().isEmpty()) {
                        return;
                    }

                    // Only the first color of the palette supplies the texture; the path comes
                    // from resolving its texture path and name together.
                    YMKPrimitiveData.Color color = item.getPalette().getColors().get(0);
                    // Glide is bound to the adapter's activity, so loads follow that activity's
                    // lifecycle, and each new texture cross-fades in.
                    Glide.with(adapter.getActivity()).load(ImagePathResolver.resolve(color.getTexturePath(), color.getTextureName())).transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade()).into(colorTexture);

                }
            }
        }
    }
}
