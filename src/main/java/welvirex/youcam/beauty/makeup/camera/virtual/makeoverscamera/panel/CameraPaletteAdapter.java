/*
 * Provides the RecyclerView adapters for the camera's makeup palette lists: a base adapter that
 * adds a row touch listener, highlighted rows, serial-number styling and a data-set callback on
 * top of DefaultColorListAdapter, plus nested subclasses for eye shadow, face contour, holographic
 * lipstick, eyelash and hair dye palettes. Each subclass maps a row to a constant of its own
 * ViewType enum, whose ordinal is the view type and which inflates the row layout. Those enums
 * choose video or camera layouts through static layout flags that the base constructor sets. The
 * SKU subclasses flatten palettes into a none row, a header row per series and a sub-palette row
 * per palette. The hair dye adapter builds two-colour backgrounds off the main thread and cancels
 * the pending job when a row is rebound.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.common.utility.BitmapUtils;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.cache.BitmapCache;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.Color;
import com.pf.ymk.template.TemplateConsts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImagePathResolver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.LiveEyelashesPaletteAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.CameraPaletteAdapter.ViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PanelWidget;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DisplayRotation;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.ViewTypeFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.ColorChooserPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.skuset.TwoColorDrawable;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.lipstick.LipstickPaletteAdapter;

/**
 * Palette adapters of the camera panels; picks video or camera item layouts.
 */
class CameraPaletteAdapter extends DefaultColorListAdapter<ColorItem, ViewHolder> {
    /**
     * Run after the rows are stored by the base setItems and by LiveSkuPaletteAdapter;
     * setOnDataSet swaps null for a no-op, so this is never null and can be run without a check.
     */
    private Runnable onDataSet = Runnables.doNothing();

    /**
     * Static, so each new adapter's constructor overwrites both flags for every adapter in the
     * process. The nested ViewType enum constants read them when inflating rows, because an enum
     * constant has no adapter instance to read from.
     */
    private static boolean largeLayout;
    private static boolean videoLayout;
    /**
     * Per instance; when set, every bind gives the holder's none colour the white colour resource.
     */
    private boolean useWhiteText;

    /**
     * Reads both layout flags and the text flag from the activity's launching intent. videoLayout
     * is true when thumbnail mode, video consultation or the large layout is on; for example, an
     * intent asking for the large layout alone makes both largeLayout and videoLayout true.
     */
    CameraPaletteAdapter(Activity activity, List<? extends ViewTypeFactory<ViewHolder>> viewTypes, boolean isThumbnailMode) {
        super(activity, viewTypes);
        largeLayout = CameraCtrl.isLargeLayout(activity.getIntent());
        videoLayout = isThumbnailMode || VideoConsultationUtility.isEnabled() || largeLayout;
        useWhiteText = CameraCtrl.isWhiteText(activity.getIntent());
    }

    /** The item holder of the camera's palette lists. */
    static class ViewHolder extends welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Set on every item view; the panel uses it to keep taps from clients in a consultation. */
    private View.OnTouchListener itemTouchListener;

    /**
     * Only stored; onBindViewHolder attaches it, so rows already on screen keep their old listener
     * until they are rebound.
     */
    void setItemTouchListener(View.OnTouchListener listener) {
        itemTouchListener = listener;
    }

    /** The consultation's products by SKU item guid, set while a beauty advisor consults. */
    private Map<String, QueryProductBySkuResponse> consultationProducts = Collections.emptyMap();

    /**
     * A null map is stored as an empty map, so later lookups never see null; the rows are then
     * refreshed through notifyItemsChanged.
     */
    void setConsultationProducts(Map<String, QueryProductBySkuResponse> products, ApplyEffectCtrl applyEffectCtrl) {
        consultationProducts = products == null ? Collections.emptyMap() : products;
        notifyItemsChanged();
    }

    /** Rows drawn as highlighted (activated), such as a sub-palette row and its partner row. */
    private List<Integer> highlightedPositions = Collections.emptyList();

    void setHighlightedPositions(List<Integer> positions) {
        // Copies the list, so later changes by the caller do not change which rows are activated;
        // the argument must not be null, since the ArrayList copy constructor throws on null.
        highlightedPositions = new ArrayList<>(positions);
        notifyItemsChanged();
    }

    /** Whether the rows are the sub-palettes of SKU series (the SKU adapters); false for plain palettes. */
    boolean isSubPaletteMode() {
        // Overridden to true by the eye shadow and face contour SKU adapters, whose lists hold
        // series header rows and sub-palette rows.
        return false;
    }

    /** Whether the row at the position shows its sub-palette's colours (the SKU adapters' rows). */
    boolean isItemExpanded(int position) {
        // True only when isSubPaletteMode is on and isValidPosition accepts the position, so it is
        // always false for the plain palette adapters.
        return isSubPaletteMode() && isValidPosition(position);
    }

    /** Whether the palettes are loaded. */
    boolean isReady() {
        // Based only on the row count, so a list that holds just the none row added by the SKU
        // adapters' setItems already counts as ready.
        return getItemCount() > 0;
    }

    /** The position of the item of the SKU item with this guid; -1 when there is none. */
    int indexOf(String skuGuid) {
        // Scans from the top, so when several rows share a SKU guid the first one wins; in the SKU
        // adapters a series header is built from the same palette as its first sub-palette row, so
        // the header's position is returned.
        for (int position = 0; position < getItemCount(); position++) {
            if (getItem(position).getPalette().getSkuGuid().equals(skuGuid)) {
                return position;
            }
        }
        return -1;
    }

    /** The position of the palette's item; -1 when the list does not hold it. */
    public int indexOfPalette(SkuUnit2.Palette palette) {
        for (int position = 0; position < getItemCount(); position++) {
            // Compares by reference, not equals, so only the very palette object that was bound is
            // found; as the header row and the first sub-palette row of a series share one palette
            // object, the header position comes first.
            if (getItem(position).getPalette() == palette) {
                return position;
            }
        }
        return -1;
    }

    public Runnable getOnDataSet() {
        return onDataSet;
    }

    void setOnDataSet(Runnable onDataSet) {
        // Null is replaced with a no-op so setItems can run the callback without a null check.
        this.onDataSet = onDataSet == null ? Runnables.doNothing() : onDataSet;
    }

    @Override
    public void setItems(final Iterable<SkuUnit2.Palette> palettes) {
        // The callback runs only after the base has stored the new rows, so it can read the new
        // item count and positions.
        super.setItems(palettes);
        onDataSet.run();
    }

    @Override
    protected ColorItem bindItem(SkuUnit2.Palette palette) {
        // The plain palette adapters wrap each palette in a ColorItem; subclasses override this to
        // attach a row type or live colours.
        return new ColorItem(palette);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind resets the touch listener, activation and serial-number styling, because
        // holders are recycled and would otherwise keep the state of the row they last showed.
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnTouchListener(itemTouchListener);
        // Activated only for rows in highlightedPositions; the SKU subclasses OR their selection
        // onto this value after calling super.
        holder.itemView.setActivated(highlightedPositions.contains(position));
        // In video consultation the serial number is shown at the t9dp dimension in bold;
        // otherwise it is removed from the layout.
        if(VideoConsultationUtility.isEnabled()) {
            holder.setSerialNumberTextSize((int) ResourceUtils.getDimension(R.dimen.t9dp));
            holder.setSerialNumberVisibility(View.VISIBLE);
            holder.setSerialNumberTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.setSerialNumberVisibility(View.GONE);
        }

        // Only ever sets white; when the flag is off the holder keeps whatever none colour it
        // already has.
        if(useWhiteText)
            holder.setNoneColor(ResourceUtils.getColor(R.color.white));
    }

    /**
     * Flattens eye shadow SKU palettes into a none row, one header row per series and one
     * sub-palette row per palette, whose layout has as many swatches (one to five) as the palette
     * shows. Sub-palette rows show the colours picked by the palette's colour indexes, with
     * markers for colour-picker edits, and the attached RecyclerView lets widget attach and detach
     * scroll between a series header and its rows.
     */
    static final class EyeShadowSkuPaletteAdapter extends CameraPaletteAdapter {
        @Override
        boolean isSubPaletteMode() {
            return true;
        }

        /**
         * Weak, so the adapter does not keep a detached list alive; it is set in
         * onAttachedToRecyclerView and read by onItemAttached and onItemDetached.
         */
        private WeakReference<RecyclerView> recyclerViewRef;

        /** Gives the rows of the palette with this guid the colours (a colour-picker edit) and redraws them. */
        void updateColors(List<? extends Color> colors, String paletteGuid) {
            // Updates every row whose guid matches, not only the first, and gives each matching
            // row its own copy of the list, so rows never share one mutable colour list.
            for (int position = 0; position < getItemCount(); position++) {
                if (getItem(position).getGuid().equals(paletteGuid)) {
                    getItem(position).setColors(new ArrayList<Color>(colors));
                    notifyItemChanged(position);
                }
            }
        }

        EyeShadowSkuPaletteAdapter(Activity activity, boolean isThumbnailMode) {
            // Every ViewType constant is passed in declaration order, so the base can build a
            // holder for each ordinal that getItemViewType returns.
            super(activity, Arrays.asList(ViewType.values()), isThumbnailMode);
        }

        @Override
        protected ColorItem bindItem(SkuUnit2.Palette palette) {
            // Rows the base builds from a palette become sub-palette rows; header rows are only
            // created by setItems.
            return createSubItem(palette);
        }

        @Override
        public void setItems(Iterable<SkuUnit2.Palette> items) {
            // insert a none palette
            List<ColorItem> s = new ArrayList<>();
            // Holds the series that already have a header row; it is a list, so the contains check
            // is a linear scan for each palette.
            Collection<String> seriesIds = new ArrayList<>();
            // The none row is placed before all palette rows.
            s.add(defaultItem);

            // Example: palettes A1 and A2 of series A, then B1 of series B, give the rows none,
            // header A (from A1), A1, A2, header B (from B1), B1; a series whose palettes are not
            // adjacent gets only one header.
            for (SkuUnit2.Palette palette : items) {
                if (!seriesIds.contains(palette.getSeriesId())) {
                    s.add(new EyeShadowSkuItem(palette, ViewType.PALETTE));
                    seriesIds.add(palette.getSeriesId());
                }
                s.add(createSubItem(palette));
            }
            // This resolves to the overload that takes ready-made ColorItem rows, not to this
            // Iterable of palettes, so the rows are stored as built here rather than passed
            // through bindItem again.
            setItems(s);

        }

        /**
         * Picks the row layout from how many colours the row shows: all the palette's colours when
         * it has no sub-palette id, otherwise the smaller of its colour-index count and its colour
         * count. For example, a sub-palette with 4 indexes over a 3-colour palette gives 3 and
         * SUB_PALETTE_COLOR_3; zero or more than five colours give NONE, the none row's layout.
         */
        protected EyeShadowSkuItem createSubItem(SkuUnit2.Palette palette) {
            ViewType type = null;
            int colorSize = TextUtils.isEmpty(palette.getSubPaletteId())
                    ? palette.getData().getColorCount()
                    : Math.min(palette.getColorIndexes().size(),
                            palette.getData().getColorCount());

            switch (colorSize) {
                case 1:
                    type = ViewType.SUB_PALETTE_COLOR_1;
                    break;
                case 2:
                    type = ViewType.SUB_PALETTE_COLOR_2;
                    break;
                case 3:
                    type = ViewType.SUB_PALETTE_COLOR_3;
                    break;
                case 4:
                    type = ViewType.SUB_PALETTE_COLOR_4;
                    break;
                case 5:
                    type = ViewType.SUB_PALETTE_COLOR_5;
                    break;
                default:
                    type = ViewType.NONE;
            }

            return new EyeShadowSkuItem(palette, type);
        }

        @Override
        public int getItemViewType(int position) {
            // The default position always uses the none layout, whatever type its item carries.
            if (isDefaultPosition(position)) {
                return ViewType.NONE.ordinal();
            }
            // The cast holds because setItems and bindItem build only EyeShadowSkuItem rows for
            // the positions past the default check.
            EyeShadowSkuItem item = (EyeShadowSkuItem) getItem(position);
            return item.type.ordinal();
        }

        /**
         * Returns the first row of the series, which after setItems is the series' header row, or
         * -1 when no row has that series; indexOf rescans the list to turn the matched item into a
         * position.
         */
        int findItemIndex(String seriesId) {
            for (ColorItem item : items) {
                boolean isTheSeries = item.getPalette().getSeriesId().equals(seriesId);
                if (isTheSeries) {
                    return items.indexOf(item);
                }
            }
            return -1;
        }

        /**
         * Only sub-palette rows of the series take the colours; header and none rows keep theirs.
         * Every matching row gets the same list instance, unlike updateColors, which copies, and
         * the whole list is rebound afterwards because several positions can change.
         */
        void updateSubPaletteColors(List<YMKPrimitiveData.Color> colors, String seriesId) {
            for (int vtId = 0; vtId < getItemCount(); vtId++) {
                EyeShadowSkuItem item = (EyeShadowSkuItem) getItem(vtId);
                if (seriesId.equals(item.getPalette().getSeriesId()) &&
                        (item.type == ViewType.SUB_PALETTE_COLOR_1 ||
                                item.type == ViewType.SUB_PALETTE_COLOR_2 ||
                                item.type == ViewType.SUB_PALETTE_COLOR_3 ||
                                item.type == ViewType.SUB_PALETTE_COLOR_4 ||
                                item.type == ViewType.SUB_PALETTE_COLOR_5)) {
                    item.setColors(colors);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Activation follows the selection state so selected styling appears on the row, and
            // keeps the highlight set by the base bind.
            final boolean selected = isSelectedPosition(position);
            holder.itemView.setActivated(selected || holder.itemView.isActivated());
            EyeShadowSkuItem item = (EyeShadowSkuItem) getItem(position);
            // The name is hidden on the selected row only when its palette has an adjustable
            // intensity, colour or shimmer; in consultation mode that also needs the consultation
            // unit to be enabled. For example, outside consultation mode a selected palette with
            // only intensity adjustable hides its name, while an unselected row with a non-empty
            // name shows it.
            boolean showEnabled = item.getPalette().isIntensityAdjustable()
                    || item.getPalette().isColorAdjustable()
                    || item.getPalette().isShimmerAdjustable();
            if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                showEnabled &= ConsultationModeUnit.getInstance().isEnabled();
            }
            // The cast holds because every ViewType constant creates an EyeShadowSkuViewHolder or
            // its swatch subclass.
            EyeShadowSkuViewHolder skuHolder = (EyeShadowSkuViewHolder) holder;
            skuHolder.bindItem(EyeShadowPaletteAdapter.getPreview(item));
            skuHolder.setName(EyeShadowPaletteAdapter.primaryName(item));
            skuHolder.setNameVisibility(!TextUtils.isEmpty(EyeShadowPaletteAdapter.primaryName(item)) && (!selected || !showEnabled)? View.VISIBLE : View.GONE);
            // None and header rows stop here; they use the plain holder, whose swatch, marker and
            // gap hooks do nothing anyway.
            if (item.type == ViewType.NONE || item.type == ViewType.PALETTE) {
                return;
            }

            List<Integer> previewIndices = item.getPalette().getColorIndexes();
            List<Color> previewColors = new ArrayList<>();
            // Without colour indexes every colour is previewed in order, and marker i follows
            // colour i. With indexes, each index inside the colour list adds that colour to the
            // preview, and indexes past the end are skipped; for example, indexes [2, 0] over
            // three colours preview colour 2 and then colour 0, with marker 0 following colour 2.
            if (CollectionUtils.isEmpty(previewIndices)) {
                previewColors = item.getColors();
                for (int i = 0; i < previewColors.size(); i++) {
                    skuHolder.setMarkerVisibility(i, item, i);
                }
            } else {
                for (int i = 0; i < previewIndices.size(); i++) {
                    int index = previewIndices.get(i);
                    if (index < item.getColors().size()) {
                        previewColors.add(item.getColors().get(index));
                        skuHolder.setMarkerVisibility(i, item, index);
                    }
                }
            }
            skuHolder.setColorSamples(previewColors);
            // The gap shows when the next row is a series header, which separates this series from
            // the next one; the last row never shows it.
            skuHolder.setGapVisible(position + 1 < getItemCount()
                    && ((EyeShadowSkuItem) getItem(position + 1)).type == ViewType.PALETTE);

        }

        @Override
        protected PanelWidget.WidgetHolder onItemAttached(final Activity activity, PanelWidget.WidgetItem item, PanelWidget.WidgetHolder holder) {
            // For a header widget, scrolls to the row after the series' first row, its first
            // sub-palette row, and hands that row's holder back. If the series is missing,
            // findItemIndex gives -1 and the index becomes 0, the top row.
            // findViewHolderForAdapterPosition returns null when that row has not been laid out.
            if (holder.getViewType() == ViewType.PALETTE.ordinal()) {
                int index = findItemIndex(item.getSeriesId()) + 1;
                final RecyclerView rv = recyclerViewRef.get();
                if(rv!= null) {
                    RecyclerViewScrollUtils.scrollToPosition(rv, index);
                    return (PanelWidget.WidgetHolder) rv.findViewHolderForAdapterPosition(index);
                } else {
                    return holder;
                }
            } else {
                return holder;
            }
        }

        @Override
        protected PanelWidget.WidgetHolder onItemDetached(final Activity activity, PanelWidget.WidgetItem item, PanelWidget.WidgetHolder holder) {
            // The reverse move: a sub-palette widget hands over to its series' header row; the
            // given holder is kept when the series is missing or the list has been collected.
            if (holder.getViewType() == ViewType.PALETTE.ordinal()) {
                return holder;
            } else {
                int index = findItemIndex(item.getSeriesId());
                final RecyclerView rv = recyclerViewRef.get();
                if (index == -1 || rv == null) {
                    return holder;
                } else {
                    RecyclerViewScrollUtils.scrollToPosition(recyclerViewRef.get(), index);
                    return (PanelWidget.WidgetHolder) rv.findViewHolderForAdapterPosition(index);
                }
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            // Keeps only a weak reference to the list, for the scrolling in onItemAttached and
            // onItemDetached.
            recyclerViewRef = new WeakReference<>(recyclerView);
        }

        /**
         * getItemViewType returns these ordinals, and the constants are passed to the base in this
         * order, so reordering them changes which layout each row gets. NONE and PALETTE build the
         * plain holder; each SUB_PALETTE_COLOR constant builds the swatch holder over a layout
         * with that many colours.
         */
        enum ViewType implements ViewTypeFactory<ViewHolder> {
            NONE {
                @Override
                public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // The static videoLayout flag, set by whichever adapter was built last, picks
                    // the video or the camera none layout.
                    View v = inflater.inflate(videoLayout ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false);
                    return new EyeShadowSkuViewHolder(v);
                }
            },
            PALETTE {
                @Override
                public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eye_shadow, parent, false);
                    // In video consultation the header's name and border take the _sku_ba
                    // backgrounds instead of the layout's own.
                    if(VideoConsultationUtility.isEnabled()) {
                        v.findViewById(R.id.itemName).setBackgroundResource(R.drawable.item_text_background_rounded_sku_ba);
                        v.findViewById(R.id.item_border).setBackgroundResource(R.drawable.eye_shadow_item_border_sku_ba);
                    }
                    return new EyeShadowSkuViewHolder(v);
                }
            },
            SUB_PALETTE_COLOR_1 {
                @Override
                public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_1_color, parent, false);
                    return new EyeShadowSubPaletteViewHolder(v);
                }
            },
            SUB_PALETTE_COLOR_2 {
                @Override
                public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_2_color, parent, false);
                    return new EyeShadowSubPaletteViewHolder(v);
                }
            },
            SUB_PALETTE_COLOR_3 {
                @Override
                public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_3_color, parent, false);
                    return new EyeShadowSubPaletteViewHolder(v);
                }
            },
            SUB_PALETTE_COLOR_4 {
                @Override
                public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_4_color, parent, false);
                    return new EyeShadowSubPaletteViewHolder(v);
                }
            },
            SUB_PALETTE_COLOR_5 {
                @Override
                public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_5_color, parent, false);
                    return new EyeShadowSubPaletteViewHolder(v);
                }
            }
        }

        public static final class EyeShadowSkuItem extends ColorItem {
            /**
             * Fixed when the row is built; getItemViewType and onBindViewHolder read it to choose
             * the layout and the binding path.
             */
            private final ViewType type;

            public EyeShadowSkuItem(SkuUnit2.Palette palette, ViewType type) {
                super(palette);
                this.type = type;
            }
        }

        /**
         * Plain holder for the none and header rows: its setColors, swatch, gap and marker hooks
         * do nothing, and the swatch subclass overrides the hooks it needs.
         */
        static class EyeShadowSkuViewHolder extends ViewHolder {
            private final TextView nameView;
            EyeShadowSkuViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) findView(R.id.itemName);
            }

            void setName(final CharSequence name) {
                // An empty name hides the text but keeps its space; onBindViewHolder then sets the
                // final visibility through setNameVisibility.
                if (TextUtils.isEmpty(name)) {
                    nameView.setVisibility(View.INVISIBLE);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(name);
                }
            }

            @Override
            public void setColors(List<YMKPrimitiveData.Color> colors) {
                // do nothing.
            }

            /**
             * Tolerates a layout without an itemName view, where nameView is null.
             */
            void setNameVisibility(int visibility) {
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }

            void setColorSamples(final List<Color> colors) {
            }

            void setGapVisible(boolean visible) {
            }

            void setMarkerVisibility(int index, CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.EyeShadowSkuItem item, int colorIndex) {
            }

        }

        public static class EyeShadowSubPaletteViewHolder extends EyeShadowSkuViewHolder {
            /**
             * Marker i belongs to swatch slot i; with five entries, the slot index must be 0 to 4.
             */
            private static final List<Integer> colorMarkerIds = ImmutableList.of(
                    R.id.colorPickerAdjustMarker1,
                    R.id.colorPickerAdjustMarker2,
                    R.id.colorPickerAdjustMarker3,
                    R.id.colorPickerAdjustMarker4,
                    R.id.colorPickerAdjustMarker5
            );
            private final List<EyeShadowPaletteAdapter.SwatchViews> colorItems;
            private final View gapView;

            EyeShadowSubPaletteViewHolder(View itemView) {
                super(itemView);
                // Looks up all five swatch views whatever the layout; setColorSamples fills only
                // as many slots as it receives colours.
                colorItems = ImmutableList.of(
                        new EyeShadowPaletteAdapter.SwatchViews(itemView.findViewById(R.id.color1)),
                        new EyeShadowPaletteAdapter.SwatchViews(itemView.findViewById(R.id.color2)),
                        new EyeShadowPaletteAdapter.SwatchViews(itemView.findViewById(R.id.color3)),
                        new EyeShadowPaletteAdapter.SwatchViews(itemView.findViewById(R.id.color4)),
                        new EyeShadowPaletteAdapter.SwatchViews(itemView.findViewById(R.id.color5))
                );
                gapView = findView(R.id.color_gap);
            }

            @Override
            void setMarkerVisibility(int index, CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.EyeShadowSkuItem item, int colorIndex) {
                // Shown when ColorEventTracker records an adjustment for this SKU, series and
                // palette colour index, so the marker follows the palette colour, not the slot
                // position.
                boolean show = ColorEventTracker.getInstance().isAdjusted(
                        item.getPalette().getSkuGuid(),
                        item.getPalette().getSeriesId(),
                        colorIndex);
                ViewGroupUtils.findViews(this.itemView, colorMarkerIds.get(index))
                        .setVisibility(show? View.VISIBLE: View.INVISIBLE);
            }

            @Override
            public void setColorSamples(final List<YMKPrimitiveData.Color> colors) {
                // A null or empty list leaves the swatches untouched. With fewer colours than
                // slots, the extra slots keep their old state; for example, two colours leave
                // slots 2 to 4 as they were.
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }
                for (int index = 0; index < colorItems.size(); index++) {
                    if (index >= colors.size()) {
                        continue;
                    }
                    final YMKPrimitiveData.Color color = colors.get(index);
                    final EyeShadowPaletteAdapter.SwatchViews colorItem = colorItems.get(index);
                    colorItem.colorView.setColor(color.getColor());
                    // Texture and shimmer views exclude each other: a shimmer colour shows the
                    // shimmer view and hides the texture, and any other colour does the reverse.
                    colorItem.textureView.setVisibility(color.isShimmer() ? View.INVISIBLE: View.VISIBLE);
                    colorItem.shimmerView.setVisibility(color.isShimmer() ? View.VISIBLE: View.INVISIBLE);
                }
            }

            @Override
            void setGapVisible(boolean visible) {
                // GONE rather than INVISIBLE, so a row that is not followed by a header takes no
                // space for the gap.
                gapView.setVisibility(visible? View.VISIBLE : View.GONE);
            }

        }
    }

    /**
     * Shows each eye shadow palette as one row with a five-colour numbered preview, after a none
     * row at the default position; rows of the live series preview the live look's colours through
     * EyeShadowPerfectItem.
     */
    static final class EyeShadowPerfectPaletteAdapter extends CameraPaletteAdapter {

        EyeShadowPerfectPaletteAdapter(Activity activity, boolean isThumbnailMode) {
            super(activity, Arrays.asList(ViewType.values()), isThumbnailMode);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            List<YMKPrimitiveData.Color> colors;
            // With a sub-palette id, the preview holds the colours picked by the palette's
            // indexes, skipping indexes past the end; for example, indexes [1, 3] over three
            // colours give just colour 1. Without one, all the item's colours are shown.
            if (!TextUtils.isEmpty(getItem(position).getPalette().getSubPaletteId())) {
                List<YMKPrimitiveData.Color> rawColors = getItem(position).getColors();
                List<Integer> rawIndices = getItem(position).getPalette().getColorIndexes();
                colors = new ArrayList<>();
                for (int i = 0; i < rawIndices.size(); i++) {
                    if (rawIndices.get(i) < rawColors.size()) {
                        colors.add(rawColors.get(rawIndices.get(i)));
                    }
                }
            } else {
                // The none row's holder is the plain EyeShadowPerfectViewHolder, whose
                // setColorSamples does nothing, so this call is harmless there.
                colors = getItem(position).getColors();
            }
            ((EyeShadowPerfectViewHolder) holder).setColorSamples(colors);
        }

        @Override
        protected ColorItem bindItem(SkuUnit2.Palette palette) {
            // EyeShadowPerfectItem lays the live look's colours over the palette's in getColors,
            // so the preview follows edits to the live series.
            return new EyeShadowPerfectItem(palette);
        }


        @Override
        public int getItemViewType(int position) {
            // The default position gets the none layout; every other row gets the multi-colour
            // previewer.
            return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
        }

        private enum ViewType implements ViewTypeFactory<ViewHolder> {
            NONE {
                @Override
                public EyeShadowPerfectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // The none row uses the plain holder, so colour samples sent to it are
                    // dropped.
                    return new EyeShadowPerfectViewHolder(inflater.inflate(
                            videoLayout ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public EyeShadowPerfectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new EyeShadowPerfectViewHolder.EyeShadowPerfectPreviewViewHolder(inflater.inflate(
                            R.layout.item_live_palette_color_previewer_multi_color, parent, false));

                }
            }
        }

        static class EyeShadowPerfectViewHolder extends ViewHolder {

            EyeShadowPerfectViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * No-op for the none row; the preview subclass overrides it to fill its colour views.
             */
            void setColorSamples(List<Color> colors) {
            }

            static final class EyeShadowPerfectPreviewViewHolder extends EyeShadowPerfectViewHolder {
                private final ColorChooserPanel colorPicker;


                EyeShadowPerfectPreviewViewHolder(View itemView) {
                    super(itemView);
                    // Built once per holder with five numbered color views and no indicator arrows.
                    // setColors only pushes new colors into it.
                    colorPicker = new ColorChooserPanel.Builder(itemView)
                            .setItemIds(ColorChooserPanel.ITEM_IDS.subList(0, 5))
                            .setIndicatorIds(Collections.emptyList())
                            .enableNumbering()
                            .setNormalDrawable(new BitmapDrawable(Globals.getInstance().getResources(),
                                    bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                            .setActiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(),
                                    bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                            .build();
                    // The template's close icon is hidden but keeps its space in the row.
                    findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
                }

                @Override
                public void setColors(List<YMKPrimitiveData.Color> colors) {
                }

                @Override
                void setColorSamples(final List<YMKPrimitiveData.Color> colors) {
                    colorPicker.setColors(colors);
                }
                /**
                 * Static, so every preview holder shares one cache keyed by drawable resource id,
                 * and each drawable is decoded once.
                 */
                private final static BitmapCache<Integer> bitmapCache = new BitmapCache<Integer>(64) {
                    @Override
                    protected Bitmap create(Integer resourceId) {
                        // Tries BitmapCache's own create first, then decodes the resource
                        // directly, and falls back to a 1x1 ARGB_8888 bitmap, so each get hands a
                        // bitmap to the BitmapDrawable constructors above.
                        Bitmap cachedBitmap = super.create(resourceId);
                        if (BitmapUtils.isValid(cachedBitmap)) {
                            return cachedBitmap;
                        }
                        Bitmap decodedBitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), resourceId);
                        if (BitmapUtils.isValid(decodedBitmap)) {
                            return decodedBitmap;
                        }
                        // placeholder when the resource cannot be decoded
                        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    }
                };
            }

        }

        static class EyeShadowPerfectItem extends ColorItem {

            public EyeShadowPerfectItem(SkuUnit2.Palette palette) {
                super(palette);
            }

            @Override
            public List<Color> getColors() {
                // Live colours are used only when this palette's series equals the live eye shadow
                // series, compared ignoring case; any other palette returns its own colours at
                // once.
                String livePatternId = LiveLookManager.getInstance().getSeriesId(BeautyMode.EYE_SHADOW);
                SkuUnit2.Palette p = getPalette();
                List<YMKPrimitiveData.Color> res, livePaletteColors;
                if (!TextUtils.isEmpty(livePatternId) && p.getSeriesId().equalsIgnoreCase(livePatternId)) {
                    livePaletteColors = LiveLookManager.getInstance().getColors(BeautyMode.EYE_SHADOW);
                    // For a sub-palette, live colour i is written to position indexes[i] of a copy
                    // of the palette's colours. For example, palette colours [a, b, c], indexes
                    // [2, 0] and live colours [x, y] give [y, b, x]; indexes past the end and
                    // missing live colours are skipped.
                    if (!TextUtils.isEmpty(p.getSubPaletteId()) && livePaletteColors != null) {
                        List<YMKPrimitiveData.Color> temp = new ArrayList<>(super.getColors());
                        List<Integer> indices = p.getColorIndexes();
                        for (int i = 0; i < indices.size(); i++) {
                            if (indices.get(i) < temp.size() && i < livePaletteColors.size())
                                temp.set(indices.get(i), livePaletteColors.get(i));
                        }
                        livePaletteColors = temp;
                    }
                } else {
                    return super.getColors();
                }
                // Empty live colours fall back to the palette's own; when live colours are used
                // the returned list is read-only.
                res = !CollectionUtils.isEmpty(livePaletteColors) ? Collections.unmodifiableList(livePaletteColors) : super.getColors();
                return res;
            }
        }

    }

    /**
     * Plain colour rows that use the _ex layouts, with the none layout at the default position.
     */
    static class LivePaletteExAdapter extends CameraPaletteAdapter {

        LivePaletteExAdapter(Activity activity, boolean isThumbnailMode) {
            super(activity, Arrays.asList(ViewType.values()), isThumbnailMode);
        }

        @Override
        public int getItemViewType(int position) {
            return (isDefaultPosition(position) ? CameraPaletteAdapter.LivePaletteExAdapter.ViewType.NONE
                    : CameraPaletteAdapter.LivePaletteExAdapter.ViewType.COLOR).ordinal();
        }

        enum ViewType implements ViewTypeFactory<ViewHolder> {
            NONE {
                @Override
                public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // The static videoLayout flag picks the _ex video or camera variant for both
                    // row kinds.
                    View headerView = inflater.inflate(videoLayout ? R.layout.item_color_none_ex_video
                                    : R.layout.item_color_none_ex_camera,
                            parent, false);
                    return new ViewHolder(headerView);
                }
            },
            COLOR {
                @Override
                public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View headerView = inflater.inflate(videoLayout ? R.layout.item_color_ex_video
                                    : R.layout.item_color_ex_camera,
                            parent, false);
                    return new ViewHolder(headerView);
                }
            }
        }
    }

    /**
     * Plain colour rows with the none layout at the default position; the LiveSku and LivePlain
     * adapters reuse its ViewType.
     */
    protected static class LivePaletteAdapter extends CameraPaletteAdapter {

        public LivePaletteAdapter(Activity activity, boolean isThumbnailMode) {
            super(activity, Arrays.asList(ViewType.values()), isThumbnailMode);
        }

        @Override
        public int getItemViewType(int position) {
            return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements ViewTypeFactory<ViewHolder> {
            NONE {
                @Override
                public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View headerView = inflater.inflate(videoLayout ? R.layout.item_color_none_video : R.layout.item_color_none_camera,
                            parent, false);
                    return new ViewHolder(headerView);
                }
            },
            COLOR {
                @Override
                public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Both row layouts come in video and camera variants, chosen by the static
                    // videoLayout flag.
                    View headerView = inflater.inflate(videoLayout ? R.layout.item_color_video : R.layout.item_color_camera,
                            parent, false);
                    return new ViewHolder(headerView);
                }
            }
        }
    }

    protected static final class LiveSkuPaletteAdapter extends LivePaletteAdapter {
        LiveSkuPaletteAdapter(Activity activity, boolean isThumbnailMode) {
            super(activity, isThumbnailMode);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row, including the default position, uses the colour layout, so this adapter
            // never shows the none layout.
            return ViewType.COLOR.ordinal();
        }

        @Override
        public void setItems(Iterable<SkuUnit2.Palette> palettes) {
            // Goes through replaceItems instead of the base setItems, so the data-set callback
            // is run here explicitly.
            replaceItems(palettes);
            getOnDataSet().run();
        }

    }

    static class LivePlainPaletteAdapter extends LivePaletteAdapter {
        LivePlainPaletteAdapter(Activity activity, boolean isThumbnailMode) {
            super(activity, isThumbnailMode);
        }

        @Override
        public void setItems(Iterable<SkuUnit2.Palette> palettes) {
            // Replaces the rows without running the data-set callback itself, unlike the base
            // setItems and LiveSkuPaletteAdapter.
            replaceItems(palettes);
        }

        @Override
        public int getItemViewType(int position) {
            // The same mapping as LivePaletteAdapter, written against its ViewType: none at the
            // default position, colour elsewhere.
            return (isDefaultPosition(position) ? CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE
                    : CameraPaletteAdapter.LivePaletteAdapter.ViewType.COLOR).ordinal();
        }
    }

    /**
     * Holographic lipstick rows: each bind writes the selected text into the row's palette and
     * draws it through LipstickPaletteAdapter with the chosen texture drawable and a per-texture
     * cache of palette info.
     */
    static class HolographicPaletteAdapter extends LivePaletteExAdapter {

        HolographicPaletteAdapter(Activity activity, boolean isThumbnailMode) {
            super(activity, isThumbnailMode);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Written before the base bind, so every row's palette carries the text from the
            // latest setSelection by the time it is drawn.
            getItem(position).getPalette().setSelectedText(selectedText);
            super.onBindViewHolder(holder, position);
            holder.bindItem(getItem(position).getPalette());
            // Draws the row from its palette using the selected texture drawable and the hologram
            // cache shared by this adapter's rows.
            LipstickPaletteAdapter.bindItem(holder,
                    getItem(position).getPalette(), colorDrawable, hologramCache);

        }

        /**
         * Empty until setSelection is called; it is then pushed into each row's palette on bind.
         */
        String selectedText = "";
        /**
         * Null until setSelection loads a texture.
         */
        BitmapDrawable colorDrawable;

        /**
         * Loads each texture id's palette info once through loadPanelData and keeps it until
         * refreshEntry reloads that id.
         */
        private final LoadingCache<String, PanelDataSource.PanelDataState.PaletteInfo> hologramCache =
                CacheBuilder.newBuilder().build(CacheLoader.from(HolographicPaletteAdapter::loadPanelData));

        private static PanelDataSource.PanelDataState.PaletteInfo loadPanelData(String textureId) {
            // Looks up palette info under the holographic lipstick type's name for the given
            // texture id.
            YMKPrimitiveData.LipstickType type = YMKPrimitiveData.LipstickType.HOLOGRAPHIC;
            return PanelDataCenter.getPaletteInfo(type.getTypeName(), textureId);
        }

        public void setSelection(String textureId, String text) {
            // Loads the texture drawable through ImageLoader2, then rebinds every row so all
            // palettes get the new text and drawable.
            colorDrawable = ImageLoader2.with(getActivity()).load(textureId);
            selectedText = text;
            notifyDataSetChanged();
        }

        void refreshEntry(final String textureId) {
            // Reloads one texture's palette info; as with Guava's refresh, get keeps returning the
            // old value while the new one loads.
            hologramCache.refresh(textureId);
        }
    }

    /**
     * Face contour counterpart of the eye shadow SKU adapter: a none row, one header per series
     * and one sub-palette row per palette, with the sub-palette rows drawing a numbered colour
     * panel sized to their colours and up to two colour-picker markers.
     */
    static final class FaceContourSkuPaletteAdapter extends CameraPaletteAdapter {
        @Override
        boolean isSubPaletteMode() {
            return true;
        }


        FaceContourSkuPaletteAdapter(Activity activity, boolean isThumbnailMode) {
            // Every ViewType constant is passed in declaration order, so the base can build a
            // holder for each ordinal that getItemViewType returns.
            super(activity, Arrays.asList(ViewType.values()), isThumbnailMode);
        }

        @Override
        protected FaceContourSkuItem bindItem(SkuUnit2.Palette palette) {
            // Rows the base builds from a palette become sub-palette rows; headers come only from
            // setItems.
            return createSubItem(palette);
        }

        @Override
        public void setItems(Iterable<SkuUnit2.Palette> items) {
            // insert a none palette
            List<ColorItem> s = new ArrayList<>();
            Collection<String> seriesIds = new ArrayList<>();
            // The none row comes first; for example, palettes C1 and C2 of series C give none,
            // header C (from C1), C1, C2.
            s.add(defaultItem);

            for (SkuUnit2.Palette palette : items) {
                if (!seriesIds.contains(palette.getSeriesId())) {
                    s.add(new FaceContourSkuItem(palette, ViewType.PALETTE));
                    seriesIds.add(palette.getSeriesId());
                }
                s.add(createSubItem(palette));
            }
            // Resolves to the overload that takes ready-made ColorItem rows, so the rows are
            // stored as built here.
            setItems(s);
        }

        protected FaceContourSkuItem createSubItem(SkuUnit2.Palette palette) {
            // Every sub-palette row uses one layout whatever its colour count; setColorSamples
            // sizes the colour panel later.
            return new FaceContourSkuItem(palette, ViewType.SUB_PALETTE);
        }

        @Override
        public int getItemViewType(int position) {
            if (isDefaultPosition(position)) {
                return ViewType.NONE.ordinal();
            }
            // Past the default position every row is a FaceContourSkuItem, as setItems and
            // bindItem build only those.
            return ((FaceContourSkuItem) getItem(position)).type.ordinal();

        }

        /**
         * Returns the position of the first row of the series, its header after setItems, or -1
         * when no row has that series.
         */
        int findItemIndex(String seriesId) {
            for (ColorItem item : items) {
                boolean isTheSeries = item.getPalette().getSeriesId().equals(seriesId);
                if (isTheSeries) {
                    return items.indexOf(item);
                }
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // The name rule compares with getSelectedPosition, while activation uses
            // isSelectedPosition and keeps the highlight set by the base bind.
            final boolean selected = position == getSelectedPosition();
            holder.itemView.setActivated(isSelectedPosition(position) || holder.itemView.isActivated());
            FaceContourSkuItem item = (FaceContourSkuItem) getItem(position);
            // The name is hidden on the selected row only when an intensity, colour or shimmer
            // adjustment is offered, and in consultation mode only when the consultation unit is
            // also enabled.
            boolean showEnabled = item.getPalette().isIntensityAdjustable()
                    || item.getPalette().isColorAdjustable()
                    || item.getPalette().isShimmerAdjustable();
            if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                showEnabled &= ConsultationModeUnit.getInstance().isEnabled();
            }

            FaceContourSkuViewHolder skuHolder = (FaceContourSkuViewHolder) holder;
            skuHolder.bindItem(FaceContourPaletteAdapter.getPreview(item));
            skuHolder.setName(FaceContourPaletteAdapter.getPaletteName(item));
            skuHolder.setNameVisibility(!TextUtils.isEmpty(FaceContourPaletteAdapter.getPaletteName(item)) && (!selected || !showEnabled)? View.VISIBLE : View.GONE);

            // Only sub-palette rows get the colour panel and markers; none and header rows stop
            // after the name.
            if (item.type != ViewType.SUB_PALETTE) {
                return;
            }

            List<Integer> indices = item.getPalette().getColorIndexes();
            List<YMKPrimitiveData.Color> previewColors = new ArrayList<>();

            // Without indexes every colour is previewed and no marker is touched. With indexes,
            // slot i shows colour indexes[i] and marker i follows that colour; each index must lie
            // within the colour list, and there must be at most two indexes, one per marker.
            if (CollectionUtils.isEmpty(indices)) {
                previewColors = item.getColors();
            } else {
                for (int i = 0; i < indices.size(); i++) {
                    int index = indices.get(i);
                    previewColors.add(item.getColors().get(index));
                    skuHolder.setMarkerVisibility(i, item, index);
                }
            }
            skuHolder.setColorSamples(previewColors);
        }

        /**
         * Returns the patterns of the first non-default palette, or the event's default patterns when none are found.
         *
         * @param event the sku event
         * @return a list of pattern
         */
        @Override
        public List<SkuUnit2.Pattern2> getTextureList(SkuUnit2 event) {
            // With no non-default row the result is an empty list, not the event's default
            // patterns.
            int caredPosition = this.firstNonDefaultPosition();
            if (caredPosition == -1) {
                return Collections.emptyList();
            }
            List<SkuUnit2.Pattern2> result = new ArrayList<>();
            // The event's HIGHLIGHT subtype picks the highlight pattern position, otherwise the
            // contour one; the combined contour and highlight position is queried as well, so
            // patterns covering both are returned too.
            TemplateConsts.PatternPosition patternPos = event.getSubTypes().contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT
                    : TemplateConsts.PatternPosition.CONTOUR;
            int patternIndex = patternPos.getValue();
            int addPatternIndex = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
            List<Integer> patternIndexes = Arrays.asList(patternIndex, addPatternIndex);
            // blockingGet makes the caller wait on its own thread for the query to finish; the raw
            // List cast takes the result as a list of guid strings.
            List<String> ids = (List) PanelDataCenter.queryPatternGuids(
                    getItem(caredPosition).getPalette().getData().getGuid(),
                    getItem(caredPosition).getPalette().getSubPaletteId(),
                    patternIndexes,
                    null).blockingGet();
            if (!CollectionUtils.isEmpty(ids)) {
                for (String id : ids) {
                    result.add(new SkuUnit2.Pattern2(event.getSkuGuid(), id));
                }
            }
            return result.isEmpty() ? event.getDefaultPatterns() : result;
        }

        /**
         * Only sub-palette rows of the series take the colours, all sharing the same list
         * instance; the whole list is rebound afterwards.
         */
        void updateSubPaletteColors(List<YMKPrimitiveData.Color> colors, String seriesId) {
            for (int vtId = 0; vtId < getItemCount(); vtId++) {
                FaceContourSkuItem item = (FaceContourSkuItem) getItem(vtId);
                if (item.type == ViewType.SUB_PALETTE &&
                        seriesId.equals(item.getPalette().getSeriesId())) {
                    item.setColors(colors);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * getItemViewType returns these ordinals, and the constants are passed to the base in this
         * order; all three build a FaceContourSkuViewHolder over different layouts.
         */
        enum ViewType implements ViewTypeFactory<ViewHolder> {

            NONE {
                @Override
                public FaceContourSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View v = inflater.inflate(
                            videoLayout ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false);
                    return new FaceContourSkuViewHolder(v);
                }
            },
            PALETTE{
                @Override
                public FaceContourSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_template_live_face_contour, parent, false);
                    return new FaceContourSkuViewHolder(v);
                }
            },
            SUB_PALETTE {
                @Override
                public FaceContourSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
                    return new FaceContourSkuViewHolder(v);
                }
            }
        }

        static class FaceContourSkuViewHolder extends ViewHolder {
            /**
             * Marker slot i belongs to colour slot i of the panel, so the slot index must be 0 or
             * 1.
             */
            private static final List<Integer> markerIds = ImmutableList.of(
                    R.id.colorPickerAdjustMarkerIndex1,
                    R.id.colorPickerAdjustMarkerIndex2
            );
            private final TextView nameView;

            /**
             * Rebuilt on every setColorSamples call with as many items as colours.
             */
            private ColorChooserPanel colorPicker;

            private View multiColorView;
            FaceContourSkuViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) findView(R.id.itemName);
                multiColorView = findView(R.id.paletteMultiColor);
            }

            void setName(final CharSequence name) {
                // An empty name hides the text but keeps its space; onBindViewHolder then sets the
                // final visibility through setNameVisibility.
                if (TextUtils.isEmpty(name)) {
                    nameView.setVisibility(View.INVISIBLE);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(name);
                }
            }

            /**
             * Tolerates a layout without an itemName view, where nameView is null.
             */
            void setNameVisibility(int visibility) {
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }

            @Override
            public void setColors(List<Color> colors) {

            }

            private void setMarkerVisibility(int index, FaceContourSkuItem item, int colorIndex) {
                // Shown when ColorEventTracker records an adjustment for this SKU, series and
                // palette colour index, so it follows the palette colour rather than the slot.
                boolean show = ColorEventTracker.getInstance().isAdjusted(
                        item.getPalette().getSkuGuid(),
                        item.getPalette().getSeriesId(),
                        colorIndex);
                findView(markerIds.get(index)).setVisibility(show ? View.VISIBLE : View.INVISIBLE );
            }

            void setColorSamples(final List<Color> colors) {
                // Builds a fresh numbered panel over multiColorView using the first n item ids for
                // n colours; for example, two colours use the first two ids. The normal and active
                // drawables come from FaceContourPaletteAdapter's shared bitmap cache.
                colorPicker = new ColorChooserPanel.Builder(multiColorView)
                        .setItemIds(ColorChooserPanel.ITEM_IDS.subList(0, colors.size()))
                        .setIndicatorIds(Collections.emptyList())
                        .setNormalDrawable(new BitmapDrawable(Globals.getInstance().getResources(),
                                FaceContourPaletteAdapter.bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                        .setActiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(),
                                FaceContourPaletteAdapter.bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                        .enableNumbering()
                        .build();
                if(multiColorView != null) {
                    multiColorView.setVisibility(View.VISIBLE);
                }

                if (colorPicker != null) {
                    colorPicker.setColors(colors);
                    // With one colour the second chooser is not among the panel's items, so it and
                    // its marker are hidden explicitly.
                    if(colors.size() == 1){
                        colorPicker.getRootView().findViewById(R.id.colorChooser2).setVisibility(View.GONE);
                        findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
                    }
                }

            }
        }

        static class FaceContourSkuItem extends ColorItem {
            /**
             * Fixed when the row is built; getItemViewType, onBindViewHolder and
             * updateSubPaletteColors read it to tell none, header and sub-palette rows apart.
             */
            final ViewType type;

            public FaceContourSkuItem(SkuUnit2.Palette palette, ViewType type) {
                super(palette);
                this.type = type;
            }
        }

    }

    /**
     * Shows each face contour palette as one row with a two-colour numbered preview, after a none
     * row at the default position; rows of the live series show the live look's colours.
     */
    static final class FaceContourPerfectPaletteAdapter extends CameraPaletteAdapter {

        FaceContourPerfectPaletteAdapter(Activity activity, boolean isThumbnailMode) {
            super(activity, Arrays.asList(ViewType.values()), isThumbnailMode);
        }

        @Override
        protected List<YMKPrimitiveData.Color> getItemColors(ColorItem item) {
            // Colours come from the item's own getColors, which FaceContourPerfectItem overrides
            // with the live colours.
            return item.getColors();
        }

        @Override
        protected ColorItem bindItem(SkuUnit2.Palette palette) {
            return new FaceContourPerfectItem(palette);
        }


        @Override
        public int getItemViewType(int position) {
            // The default position gets the none layout; every other row gets the two-colour
            // previewer.
            return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
        }

        /** Returns the patterns of the first non-default palette, or the event's default patterns when none are found. */
        @Override
        public List<SkuUnit2.Pattern2> getTextureList(SkuUnit2 event) {
            int caredPosition = this.firstNonDefaultPosition();
            if (caredPosition == -1) {
                return Collections.emptyList();
            }
            List<SkuUnit2.Pattern2> result = new ArrayList<>();
            TemplateConsts.PatternPosition patternPos = event.getSubTypes().contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT
                    : TemplateConsts.PatternPosition.CONTOUR;
            int patternIndex = patternPos.getValue();
            int addPatternIndex = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
            List<Integer> patternIndexes = Arrays.asList(patternIndex, addPatternIndex);
            // blockingGet makes the caller wait for the pattern query; the contour or highlight
            // position and the combined position are both queried, as in the SKU adapter.
            List<String> ids = (List) PanelDataCenter.queryPatternGuids(
                    getItem(caredPosition).getPalette().getData().getGuid(),
                    getItem(caredPosition).getPalette().getSubPaletteId(),
                    patternIndexes,
                    null).blockingGet();
            if (!CollectionUtils.isEmpty(ids)) {
                for (String id : ids) {
                    result.add(new SkuUnit2.Pattern2(event.getSkuGuid(), id));
                }
            }
            return result.isEmpty() ? event.getDefaultPatterns() : result;
        }

        private enum ViewType implements ViewTypeFactory<ViewHolder> {
            NONE {
                @Override
                public FaceContourPerfectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // The static videoLayout flag picks the video or camera none layout.
                    return new FaceContourPerfectViewHolder(inflater.inflate(
                            videoLayout ?
                                    R.layout.item_color_none_video : R.layout.item_color_none_camera
                            , parent, false));
                }
            },
            PALETTE {
                @Override
                public FaceContourPerfectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new FaceContourPerfectViewHolder.FaceContourPerfectPreviewViewHolder(inflater.inflate(
                            R.layout.item_live_palette_color_previewer_two_color, parent, false));
                }
            }
        }

        static class FaceContourPerfectViewHolder extends ViewHolder {

            FaceContourPerfectViewHolder(View itemView) {
                super(itemView);
            }

            static final class FaceContourPerfectPreviewViewHolder extends FaceContourPerfectViewHolder {
                private final ColorChooserPanel colorPicker;

                FaceContourPerfectPreviewViewHolder(View itemView) {
                    super(itemView);
                    // Built once per holder with two numbered colour views and no indicator
                    // arrows; setColors only pushes new colours into it.
                    colorPicker = new ColorChooserPanel.Builder(itemView)
                            .setItemIds(ColorChooserPanel.ITEM_IDS.subList(0, 2))
                            .setIndicatorIds(Collections.emptyList())
                            .enableNumbering()
                            .setNormalDrawable(new BitmapDrawable(Globals.getInstance().getResources(),
                                    FaceContourPaletteAdapter.bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                            .setActiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(),
                                    FaceContourPaletteAdapter.bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                            .build();
                    // The template's close icon is hidden but keeps its space in the row.
                    findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
                }

                @Override
                public void setColors(List<Color> colors) {
                    // Pushes the colours into the panel and makes the row visible.
                    colorPicker.setColors(colors);
                    itemView.setVisibility(View.VISIBLE);
                }
            }
        }

        static class FaceContourPerfectItem extends ColorItem {

            public FaceContourPerfectItem(SkuUnit2.Palette palette) {
                super(palette);
            }

            @Override
            public List<Color> getColors() {
                // Live colours replace the palette's only when this palette's series equals the
                // live face contour series, compared ignoring case, and the live list is neither
                // null nor empty; they are returned read-only and, unlike the eye shadow item, are
                // not mapped through sub-palette indexes.
                String livePatternId = LiveLookManager.getInstance().getSeriesId(BeautyMode.FACE_CONTOUR);
                SkuUnit2.Palette p = getPalette();
                List<YMKPrimitiveData.Color> liveColors;
                if (!TextUtils.isEmpty(livePatternId) && p.getSeriesId().equalsIgnoreCase(livePatternId)) {
                    liveColors = LiveLookManager.getInstance().getColors(BeautyMode.FACE_CONTOUR);
                    return liveColors != null && !liveColors.isEmpty() ? Collections.unmodifiableList(liveColors) : super.getColors();
                } else {
                    return super.getColors();
                }
            }
        }
    }

    /**
     * Eyelash palette rows showing a preview image and name, with the none layout at the default
     * position.
     */
    static class EyelashesAdapter extends CameraPaletteAdapter {

        EyelashesAdapter(Activity activity, boolean isThumbnailMode) {
            super(activity, Arrays.asList(ViewType.values()), isThumbnailMode);
        }

        @Override
        public int getItemViewType(int position) {
            // The default position gets the none layout; every other row gets the eyelash template
            // layout.
            return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The cast holds because both ViewType constants create an EyelashViewHolder.
            super.onBindViewHolder(holder, position);
            ((EyelashViewHolder) holder).bindItem(getItem(position));
        }

        public enum ViewType implements ViewTypeFactory<ViewHolder> {
            NONE {
                @Override
                public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new EyelashViewHolder(inflater.inflate(
                            videoLayout ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },

            PALETTE {
                @Override
                public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new EyelashViewHolder(inflater.inflate(R.layout.item_template_eyelash_sku,
                            parent, false));
                }
            }
        }

        static class EyelashViewHolder extends ViewHolder {
            private final TextView nameView;
            private final View closeIcon;
            private final View newIcon;

            EyelashViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) findView(R.id.panel_beautify_template_name);
                closeIcon = findView(R.id.panel_beautify_template_close_icon);
                // The close and new icons are hidden once at creation; none of the binds below
                // shows them again.
                closeIcon.setVisibility(View.GONE);
                newIcon = findView(R.id.panel_beautify_template_new_icon);
                newIcon.setVisibility(View.GONE);
            }

            void setName(final CharSequence name) {
                // Sets the text even when empty; bindItem then hides the view for an empty name.
                nameView.setText(name);
            }

            final void setNameVisibility(int visibility) {
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }
            void bindItem(ColorItem item) {
                // The preview comes from converting the palette with
                // LiveEyelashesPaletteAdapter.toEyelashItem.
                bindItem(LiveEyelashesPaletteAdapter.toEyelashItem(item.getPalette()).getPreview());
                setName(item.getPalette().getName());
                setNameVisibility(TextUtils.isEmpty(item.getPalette().getName()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    static class LiveHairPaletteAdapter extends CameraPaletteAdapter {
        /**
         * Holds the pending two-colour drawable jobs of this adapter's rows; each holder swaps its
         * previous job out of it when it is rebound.
         */
        private final io.reactivex.disposables.CompositeDisposable disposables;

        LiveHairPaletteAdapter(Activity activity, boolean isThumbnailMode) {
            super(activity, Arrays.asList(ViewType.values()), isThumbnailMode);

            disposables = new io.reactivex.disposables.CompositeDisposable();
        }

        @SuppressLint("CheckResult")
        @Override
        public void setItems(Iterable<SkuUnit2.Palette> items) {
            // The first converted row is replaced with defaultItem, so position 0 holds the none
            // row; toItems must yield at least one row for the set to succeed.
            List<ColorItem> itemList = toItems(items);
            itemList.set(0, defaultItem);  // replace default item
            // Resolves to the overload taking ready-made ColorItem rows.
            setItems(itemList);
        }

        @Override
        public int getItemViewType(int position) {
            // Default position: none; a palette with exactly two colours: two-colour; any other
            // count: single colour.
            return isDefaultPosition(position) ? ViewType.NONE.ordinal()
                    : isTwoColor(position) ? ViewType.TWO_COLORS.ordinal() : ViewType.COLOR.ordinal();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Non-two-colour rows bind at once on the main thread; the none holder's bindItem does
            // nothing.
            if (getItemViewType(position) != ViewType.TWO_COLORS.ordinal()) {
                ((LiveHairViewHolder) holder).bindItem(this, getItem(position));
                return;
            }
            // bind two color only
            LiveHairViewHolder twoColorViewHolder = (LiveHairViewHolder) holder;
            // Any job still running for this recycled holder is disposed and the old background
            // cleared before a new job starts, so a late result cannot paint the previous row's
            // drawable.
            twoColorViewHolder.clearTask();
            twoColorViewHolder.bindColors(this, getItem(position).getColors());
        }

        private boolean isTwoColor(int position) {
            ColorItem item = getItem(position);
            // Decided by the palette's colour count, not by the length of the item's colour list.
            if (item.getPalette().getColorCount() == 2) {
                return true;
            }
            return false;
        }

        enum ViewType implements ViewTypeFactory<ViewHolder> {
            NONE {
                @Override
                public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairViewHolder.LiveHairNoneViewHolder(inflater.inflate(
                            videoLayout ? R.layout.item_color_none_hair : R.layout.item_color_none_hair_dye_camera, parent, false));
                }
            },
            COLOR {
                @Override
                public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairViewHolder.LiveHairColorViewHolder(inflater.inflate(
                            largeLayout ? R.layout.item_color_hair_dye_large : R.layout.item_color_hair_dye_camera, parent, false));
                }
            },
            TWO_COLORS {
                @Override
                public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairViewHolder.LiveHairTwoColorViewHolder(inflater.inflate(
                            largeLayout ? R.layout.item_two_colors_hair_dye_large : R.layout.item_two_colors_hair_dye_camera,
                            parent,
                            false
                    ));
                }
            }
        }

        static class LiveHairViewHolder extends ViewHolder {
            public LiveHairViewHolder(View itemView) {
                super(itemView);
                // DisplayRotation values 1 and 3 turn the row by 90 and 270 degrees; any other
                // value leaves it upright.
                if(1 == DisplayRotation.getRotation()) {
                    itemView.setRotation(90);
                } else if(3 == DisplayRotation.getRotation()){
                    itemView.setRotation(270);
                } else {
                    itemView.setRotation(0);
                }
            }

            /**
             * Bind common
             */
            void bindItem(CameraPaletteAdapter adapter, ColorItem item) {
                // nothing to bind
            }

            /**
             * Bind others
             */
            void bindColors(LiveHairPaletteAdapter adapter, List<Color> colors) {
                // nothing to bind
            }

            void clearTask() {
            }

            private static class LiveHairColorViewHolder extends LiveHairViewHolder {
                final ImageView colorTexture;

                public LiveHairColorViewHolder(View itemView) {
                    super(itemView);
                    colorTexture = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bindItem(CameraPaletteAdapter adapter, ColorItem item) {
                    // Cleared first so a recycled row does not show the previous row's texture
                    // while Glide loads; a palette with no colours stays blank.
                    colorTexture.setImageBitmap(null);
                    if (item.getPalette().getColors().isEmpty()) {
                        return;
                    }
                    Color color = item.getPalette().getColors().get(0);
                    // Loads the first colour's texture file through Glide, tied to the adapter's
                    // activity, with a cross-fade.
                    Glide.with(adapter.getActivity())
                            .load(ImagePathResolver.resolve(color.getTextureGuid(), color.getTextureName()))
                            .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                            .into(colorTexture);
                }
            }

            private static class LiveHairNoneViewHolder extends LiveHairViewHolder {
                public LiveHairNoneViewHolder(View itemView) {
                    super(itemView);
                }
            }

            private static class LiveHairTwoColorViewHolder extends LiveHairViewHolder {
                /**
                 * Static, so every two-colour holder schedules its decoding on one shared
                 * executor.
                 */
                private static final io.reactivex.Scheduler scheduler = io.reactivex.schedulers.Schedulers.from(createExecutor());
                private final View twoColorView;

                public LiveHairTwoColorViewHolder(View itemView) {
                    super(itemView);
                    twoColorView = findView(R.id.twoColorView);
                }

                @Override
                void bindColors(LiveHairPaletteAdapter adapter, List<Color> colors) {
                    // Wraps the decode in a FutureTask so disposing can cancel it with an
                    // interrupt. The chain runs the task on the shared scheduler, drops absent
                    // results, and sets the background on the main thread; errors go to logError.
                    FutureTask<Optional<TwoColorDrawable>> task = new FutureTask<>(new LiveHairBitmapTask(colors));
                    io.reactivex.disposables.Disposable disposable = io.reactivex.Observable.fromCallable(() -> runTask(task))
                            .subscribeOn(scheduler)
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .doOnDispose(() -> cancelTask(task))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(twoColorView::setBackground, error -> logError(task, error));
                    // The previous job is removed from the composite without being disposed, since
                    // delete does not dispose; when called from onBindViewHolder, clearTask has
                    // already disposed it.
                    Object previous = twoColorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
                    if (previous != null) {
                        adapter.disposables.delete((io.reactivex.disposables.Disposable) previous);
                    }
                    // Tagged on the view so the next clearTask and bindColors of this holder can
                    // find the job.
                    twoColorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask, disposable);
                    adapter.disposables.add(disposable);
                }

                @Override
                void clearTask() {
                    // Disposing cancels the task and stops its result from reaching setBackground.
                    io.reactivex.disposables.Disposable disposable = (io.reactivex.disposables.Disposable) twoColorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
                    if (disposable != null) {
                        disposable.dispose();
                    }
                    twoColorView.setBackground(null);
                }

                private static Optional<TwoColorDrawable> runTask(FutureTask<Optional<TwoColorDrawable>> task) throws Exception {
                    // Runs the task on the scheduler thread; a task cancelled before it starts
                    // does nothing in run, so absent is returned instead of letting get throw.
                    task.run();
                    if (task.isCancelled()) {
                        return Optional.absent();
                    }
                    return task.get();
                }

                private static void cancelTask(FutureTask<Optional<TwoColorDrawable>> task) throws Exception {
                    // cancel(true) interrupts the running thread, which checkInterrupted notices
                    // between the two decodes.
                    task.cancel(true);
                }

                private static void logError(FutureTask<Optional<TwoColorDrawable>> task, Throwable error) throws Exception {
                    // Failures of a cancelled task are not logged.
                    if (!task.isCancelled()) {
                        Log.error("LiveHairPaletteAdapter", "Prepare drawable failed", error);
                    }
                }

                private static Executor createExecutor() {
                    // The pool has twice the processor count minus one threads, for example 7 on 4
                    // processors or 1 on a single processor; the queue is unbounded, so extra jobs
                    // wait, and core threads stop after 10 idle seconds, so an idle pool holds no
                    // threads.
                    int coreSize = Runtime.getRuntime().availableProcessors() * 2 - 1;
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, coreSize, 10, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory() {
                        @Override
                        protected String getNamePrefix() {
                            return "LiveHairDyeSkuSetDrawableExecutor#";
                        }
                    });
                    executor.allowCoreThreadTimeOut(true);
                    return executor;
                }

                private static final class LiveHairBitmapTask implements Callable<Optional<TwoColorDrawable>> {
                    private final List<Color> colors;

                    LiveHairBitmapTask(List<Color> colors) {
                        this.colors = colors;
                    }

                    @Override
                    public Optional<TwoColorDrawable> call() throws Exception {
                        // Interruption is checked before and after each decode so a cancelled job
                        // stops early, with the cancellation showing up as an
                        // InterruptedException.
                        checkInterrupted();
                        // An empty colour list yields absent, which the filter in bindColors
                        // drops, so the background stays cleared.
                        if (CollectionUtils.isEmpty(colors)) {
                            Log.debug("LiveHairPaletteAdapter", "No color can be used.");
                            return Optional.absent();
                        }
                        // Colours 0 and 1 are decoded from their resolved texture file paths and
                        // combined into one TwoColorDrawable.
                        String filePath0 = ImagePathResolver.resolve(colors.get(0).getTextureGuid(), colors.get(0).getTextureName());
                        Bitmap decoded0 = BitmapFactory.decodeFile(filePath0);
                        checkInterrupted();

                        String filePath1 = ImagePathResolver.resolve(colors.get(1).getTextureGuid(), colors.get(1).getTextureName());
                        Bitmap decoded1 = BitmapFactory.decodeFile(filePath1);
                        checkInterrupted();

                        return Optional.of(new TwoColorDrawable(decoded0, decoded1));
                    }

                    private static void checkInterrupted() throws InterruptedException {
                        // isInterrupted only reads the flag and does not clear it.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("Task might be canceled.");
                        }
                    }
                }
            }
        }
    }
}
