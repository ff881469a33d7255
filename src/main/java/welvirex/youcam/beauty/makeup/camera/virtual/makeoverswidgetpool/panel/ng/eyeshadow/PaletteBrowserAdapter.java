/*
 * Shows the palettes of one PaletteCategory in a grid, mixing title rows with single-color and
 * multi-color previews. selectCategory starts a PaletteLoadTask that gathers palettes in the
 * background and then, on the main thread, replaces the items and completes a future the caller
 * can wait on. Each BrowserItem reports its own view type and span size, which getItemViewType and
 * BrowserSpanSizeLookup read back. removeItem moves the selection to a nearby palette by GUID and
 * drops the "my palette" title once no custom palettes are left.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.ColorChooserPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.EyeShadowPanel.PaletteCategory;

final class PaletteBrowserAdapter extends ItemListAdapter<PaletteBrowserAdapter.BrowserItem, PaletteBrowserAdapter.BrowserViewHolder>
{
    /**
     * Passed to every holder on each bind, so preview choosers always use the same pair of
     * backgrounds.
     */
    private final Drawable normalDrawable;
    private final Drawable activeDrawable;
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup;
    private final SkuUnit2 skuUnit;

    /**
     * Starts at UNDEFINED so that the first real category passed to selectCategory always triggers
     * a load.
     */
    private PaletteCategory category;
    /**
     * The future from the most recent load; it is null until a load has started.
     */
    private ListenableFuture<Boolean> loadFuture;

    PaletteBrowserAdapter(Activity activity, Drawable normalDrawable, Drawable activeDrawable, SkuUnit2 skuUnit)
    {
        super(activity, Arrays.asList(ViewType.values()));
        spanSizeLookup = new BrowserSpanSizeLookup();
        category = PaletteCategory.UNDEFINED;
        this.normalDrawable = normalDrawable;
        this.activeDrawable = activeDrawable;
        this.skuUnit = skuUnit;
    }

    ListenableFuture<Boolean> selectCategory(final PaletteCategory newCategory)
    {
        if (newCategory == category)
        {
            // Selecting the current category again starts no new load and returns the existing
            // future, which may still be pending or already done. If UNDEFINED is passed before
            // any other category, no load has run yet and this returns null.
            return loadFuture;
        }

        // The category is recorded before loading, so getCategory reports the new value while its
        // items are still on their way.
        category = newCategory;
        loadFuture = loadPalettesAsync(newCategory);
        return loadFuture;
    }

    PaletteCategory getCategory()
    {
        return category;
    }

    @Override
    public void onBindViewHolder(BrowserViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        final BrowserItem item = getItem(position);
        // Must run before setColors: the preview holders create their colorChooser in
        // setDrawables, and setColors uses that chooser.
        holder.setDrawables(normalDrawable, activeDrawable);
        holder.setTitle(item.getTitle());
        holder.setTitleColor(item.getTitleColor());
        holder.setColors(item.getPalette().getColors());
        holder.setPaletteName(item.getPaletteName());
    }

    @Override
    public final void removeItem(int position)
    {
        // Computed before the removal, so every index below refers to the list as it was. It stays
        // empty when the selection lies before the removed row, leaving the selection as it is.
        String nextPaletteName = "";
        if (getSelectedPosition() == position) {
            // When the selected row itself is removed, the next row's palette is chosen. If that
            // row is a title or past the end, the one after it is tried. For example, with 3
            // selected and removed and a title at 4, the GUID at 5 is kept.
            nextPaletteName = getPaletteNameAt(position + 1);
            if (TextUtils.isEmpty(nextPaletteName)) {
                nextPaletteName = getPaletteNameAt(position + 2);
            }
        } else if (getSelectedPosition() > position) {
            // A selection after the removed row shifts down by one index, so its GUID is saved and
            // looked up again after removal.
            nextPaletteName = getPaletteNameAt(getSelectedPosition());
        }
        items.remove(position);

        // Runs before the reselection, because dropping the title also shifts every index by one.
        removeMyPaletteTitle();

        if (!TextUtils.isEmpty(nextPaletteName)) {
            // indexOfGuid resolves the saved GUID against the list after both removals.
            setSelectedPosition(indexOfGuid(nextPaletteName));
        }
        notifyDataSetChanged();
    }

    private String getPaletteNameAt(int index)
    {
        // Only the upper bound is checked, and title rows yield "". The value returned is the SKU
        // item's GUID, which is what removeItem passes to indexOfGuid.
        if (index < getItemCount() && getItem(index).getViewType() != ViewType.TITLE.ordinal()) {
            return getItem(index).getSkuItem().getGuid();
        }
        return "";
    }

    private boolean isMyPaletteEmpty()
    {
        // Queries skuUnit afresh and builds a full list just to test whether it is empty.
        return getMyPalettes().isEmpty();
    }

    private void removeMyPaletteTitle()
    {
        if (isMyPaletteEmpty() && !items.isEmpty()) {
            // Only a leading title whose text matches the "my palette" title, ignoring case, is
            // removed; any other first row stays.
            if (getItem(0).getViewType() == ViewType.TITLE.ordinal() && getItem(0).getTitle().equalsIgnoreCase(getMyPaletteTitle())) {
                items.remove(0);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Views are typed per item, using the ordinals that BrowserItem.getViewType returns.
        return getItem(position).getViewType();
    }

    private ListenableFuture<Boolean> loadPalettesAsync(final PaletteCategory category)
    {
        // The future is returned at once and completed later in onPostExecute on the main thread.
        PaletteLoadTask task = new PaletteLoadTask(this, category);
        task.execute();
        return task.future;
    }

    private static String getString(final int res)
    {
        return Globals.getInstance().getString(res);
    }

    private static String getMyPaletteTitle()
    {
        // Produces text in the form "<my palette> (<maximum>: 100)", where 100 is a literal in
        // this code.
        return getString(R.string.beautifier_my_palette) + " (" + getString(R.string.common_maximum) + ": 100)";
    }

    private List<BrowserItem> getMyPalettes()
    {
        // Called from the load task's background thread and, through isMyPaletteEmpty, from the
        // main thread as well.
        final List<SkuUnit2.Palette> palettes = skuUnit.getCustomPalettes();
        final List<BrowserItem> items = new ArrayList<>();
        for (final SkuUnit2.Palette palette : palettes)
        {
            items.add(new BrowserItem.PaletteItem(palette));
        }
        return items;
    }

    private List<BrowserItem> getPalettesWithColorCount(final int colorCount)
    {
        // Fetches only palettes whose color count equals colorCount, from the PERFECT_SKU_METADATA
        // source.
        final List<SkuUnit2.Palette> palettes = skuUnit.getPalettes(SkuManager2.PERFECT_SKU_METADATA, colorCount);
        final List<BrowserItem> items = new ArrayList<>();
        for (final SkuUnit2.Palette palette : palettes)
        {
            items.add(new BrowserItem.PaletteItem(palette));
        }
        return items;
    }

    GridLayoutManager.SpanSizeLookup getSpanSizeLookup()
    {
        return spanSizeLookup;
    }

    private class BrowserSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
    {
        BrowserSpanSizeLookup()
        {
            // GridLayoutManager caches span indices, so lookups do not repeat for positions it has
            // already measured.
            setSpanIndexCacheEnabled(true);
        }

        @Override
        public int getSpanSize(final int position)
        {
            if (!isValidPosition(position))
            {
                // An out-of-range position is logged with a Throwable so a stack trace is
                // recorded, and it gets span 1 instead of failing.
                Log.error("PaletteBrowserAdapter", "BrowserSpanSizeLookup#getSpanSize",
                        new Throwable("position " + position + " is invalid, item count: " + getItemCount()));
                return 1;
            }

            return getItem(position).getSpanSize();
        }
    }

    /**
     * The base class defines defaults of view type -1, span size 0 and empty strings; PaletteItem
     * overrides the view type, span size and palette name.
     */
    static class BrowserItem extends ColorListAdapter.ColorItem
    {
        public BrowserItem(SkuUnit2.Palette palette)
        {
            super(palette);
        }

        public int getViewType()
        {
            return -1;
        }

        public int getSpanSize()
        {
            return 0;
        }

        public String getTitle()
        {
            return "";
        }

        public int getTitleColor()
        {
            return 0;
        }

        String getPaletteName()
        {
            return "";
        }

        static class PaletteItem extends BrowserItem
        {
            PaletteItem(final SkuUnit2.Palette palette)
            {
                super(palette);
            }

            @Override
            public int getViewType()
            {
                // The view type follows the number of colors: 1 gives PALETTE_SINGLE_COLOR, 2 to 5
                // give PALETTE_MULTI_COLOR, and any other count (0 or 6 and more) gives TITLE.
                switch (getPalette().getColors().size()) {
                    case 1:
                        return ViewType.PALETTE_SINGLE_COLOR.ordinal();
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        return ViewType.PALETTE_MULTI_COLOR.ordinal();
                    default:
                        return ViewType.TITLE.ordinal();
                }
            }

            @Override
            String getPaletteName()
            {
                final YMKPrimitiveData.ColorSample sample = getPalette().getData();
                // Only downloaded color samples show a name; built-in and custom palettes get "",
                // which leaves the name view empty.
                if (sample.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD) {
                    return sample.getName();
                } else {
                    return "";
                }
            }

            @Override
            public int getSpanSize()
            {
                return 1;
            }
        }
    }

    /**
     * The constructor passes values() in declaration order, and items report these ordinals (TITLE
     * 0, SINGLE 1, MULTI 2), so the constant order links view types to holder factories.
     */
    enum ViewType implements ItemEventAdapter.ViewTypeFactory<BrowserViewHolder>
    {
        TITLE()
                {
                    @Override
                    public BrowserViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_browser_title, parent, false);
                        return new BrowserViewHolder.TitleViewHolder(view);
                    }
                },
        PALETTE_SINGLE_COLOR()
                {
                    @Override
                    public BrowserViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_single_color, parent, false);
                        return new BrowserViewHolder.SingleColorViewHolder(view);
                    }
                },
        PALETTE_MULTI_COLOR()
                {
                    @Override
                    public BrowserViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_multi_color, parent, false);
                        return new BrowserViewHolder.MultiColorViewHolder(view);
                    }
                };
    }

    static class BrowserViewHolder extends ColorListAdapter.ColorViewHolder
    {
        public BrowserViewHolder(View view)
        {
            super(view);
        }

        /**
         * The base setters do nothing, so onBindViewHolder can call every setter on any holder
         * kind. Each subclass overrides only the setters that apply to its layout.
         */
        public void setDrawables(Drawable normalDrawable, Drawable activeDrawable)
        {
        }

        public void setColors(List<YMKPrimitiveData.Color> colors)
        {
        }

        public void setTitleColor(int color)
        {
        }

        public void setTitle(String title)
        {
        }

        public void setPaletteName(String paletteName)
        {
        }

        static class TitleViewHolder extends BrowserViewHolder
        {
            private final TextView titleView;

            public TitleViewHolder(View view)
            {
                super(view);
                titleView = findView(R.id.titleTextView);
            }

            @Override
            public void setTitle(String title)
            {
                if (TextUtils.isEmpty(title))
                {
                    // INVISIBLE rather than GONE keeps the title row's height when the text is
                    // empty.
                    titleView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                }
            }

            @Override
            public void setTitleColor(int color)
            {
                titleView.setTextColor(color);
            }
        }

        static class PreviewerViewHolder extends BrowserViewHolder
        {
            private final TextView paletteNameView;

            /**
             * Null until a subclass's setDrawables builds it, which is why binding sets drawables
             * before colors.
             */
            ColorChooserPanel colorChooser;

            public PreviewerViewHolder(View view)
            {
                super(view);
                paletteNameView = findView(R.id.colorPreviewerPaletteName);
            }

            @Override
            public void setColors(final List<YMKPrimitiveData.Color> colors)
            {
                colorChooser.setColors(colors);
            }

            @Override
            public void setPaletteName(final String paletteName)
            {
                paletteNameView.setText(paletteName);
            }
        }

        static class SingleColorViewHolder extends PreviewerViewHolder
        {
            SingleColorViewHolder(View view)
            {
                super(view);
            }

            @Override
            public void setDrawables(Drawable normalDrawable, Drawable activeDrawable)
            {
                // A new chooser is built on every bind. Here it is tied to the single
                // colorChooser1 view and has no indicators.
                this.colorChooser = new ColorChooserPanel.Builder(itemView)
                        .setNormalDrawable(normalDrawable)
                        .setActiveDrawable(activeDrawable)
                        .setItemIds(ImmutableList.of(R.id.colorChooser1))
                        .setIndicatorIds(Collections.<Integer>emptyList())
                        .build();
            }
        }

        static class MultiColorViewHolder extends PreviewerViewHolder
        {
            MultiColorViewHolder(View view)
            {
                super(view);
            }

            @Override
            public void setDrawables(Drawable normalDrawable, Drawable activeDrawable)
            {
                // Unlike the single-color holder, this one passes no item ids to the builder.
                this.colorChooser = new ColorChooserPanel.Builder(itemView)
                        .setNormalDrawable(normalDrawable)
                        .setActiveDrawable(activeDrawable)
                        .setIndicatorIds(Collections.<Integer>emptyList())
                        .build();
            }
        }
    }

    private static final class PaletteLoadTask extends AsyncTask<Void, Void, List<BrowserItem>>
    {
        /**
         * A new future per task; its result is always true, so callers use it only to learn when
         * loading has finished.
         */
        final SettableFuture<Boolean> future = SettableFuture.create();
        private final Reference<PaletteBrowserAdapter> adapterRef;
        private final PaletteCategory category;

        private PaletteLoadTask(PaletteBrowserAdapter adapter, PaletteCategory category)
        {
            super();
            // A weak reference lets the adapter be collected while the task is still running.
            adapterRef = new WeakReference<>(adapter);
            this.category = category;
        }

        @Override
        protected List<BrowserItem> doInBackground(Void... params)
        {
            PaletteBrowserAdapter adapter = adapterRef.get();
            if (adapter != null)
            {
                // A colorCount of 0 marks the custom "my palette" category; any other count
                // selects the built-in palettes with exactly that many colors.
                return category.colorCount == 0 ? adapter.getMyPalettes() : adapter.getPalettesWithColorCount(category.colorCount);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<BrowserItem> items)
        {
            PaletteBrowserAdapter adapter = adapterRef.get();
            if (adapter != null)
            {
                // Runs on the main thread, so items are replaced there. If the adapter has been
                // collected, the future is never completed.
                adapter.setItems(items);
                future.set(true);
            }
        }
    }
}
