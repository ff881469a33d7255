package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Palette;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

/**
 * The eye shadow panel's palette browser: a sheet listing the Perfect Style palettes of a category
 * (PaletteBrowserAdapter) under their titles, with a "get more" button; a tap on a palette tells
 * the panel.
 */
final class PaletteBrowser
{
    interface VisibilityListener
    {
        void onShown(boolean removedNow);

        void onHidden(boolean removedNow);
    }

    interface SelectListener
    {
        /** categoryChanged: the browser's category is not the one the panel's palette list shows. */
        void onBrowserPaletteSelected(@NonNull Palette palette, boolean categoryChanged);
    }

    private final View view;
    private final PaletteBrowserAdapter adapter;
    private final SkuUnit skuActions;
    private EyeShadowPanel.PaletteCategory shownCategory = EyeShadowPanel.PaletteCategory.UNDEFINED;
    private VisibilityListener visibilityListener;
    private SelectListener selectListener;

    private PaletteBrowser(Builder builder)
    {
        view = builder.view;
        skuActions = builder.skuActions;
        adapter = new PaletteBrowserAdapter(builder.panel.getActivity(),
                builder.panel.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color),
                builder.panel.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine), builder.skuUnit);
        RecyclerView list = view.findViewById(R.id.theGridView);
        GridLayoutManager layout = new GridLayoutManager(view.getContext(), 5);
        layout.setSpanSizeLookup(adapter.getSpanSizeLookup());
        list.setLayoutManager(layout);
        list.setAdapter(adapter);
        skuActions.attachActions(adapter);
        adapter.setOnTriggerListener(PaletteBrowserAdapter.ViewType.PALETTE_SINGLE_COLOR.ordinal(), this::onPaletteTrigger);
        adapter.setOnTriggerListener(PaletteBrowserAdapter.ViewType.PALETTE_MULTI_COLOR.ordinal(), this::onPaletteTrigger);
    }

    private boolean onPaletteTrigger(ItemEventAdapter.BaseViewHolder holder)
    {
        int position = holder.getItemPosition();
        adapter.setSelectedPosition(position);
        selectListener.onBrowserPaletteSelected(adapter.getItem(position).getPalette(), adapter.getCategory() != shownCategory);
        shownCategory = adapter.getCategory();
        return true;
    }

    void setVisibilityListener(VisibilityListener visibilityListener)
    {
        this.visibilityListener = visibilityListener;
    }

    void setSelectListener(SelectListener selectListener)
    {
        this.selectListener = selectListener;
    }

    void setGetMoreListener(View.OnClickListener listener)
    {
        view.findViewById(R.id.moreButtonView).setOnClickListener(listener);
    }

    void show()
    {
        view.setVisibility(View.VISIBLE);
        visibilityListener.onShown(false);
    }

    void hide()
    {
        view.setVisibility(View.GONE);
        if (visibilityListener != null)
        {
            visibilityListener.onHidden(false);
        }
    }

    /** Loads the category's palettes; the panel's palette list shows this category. */
    ListenableFuture<Boolean> loadCategory(EyeShadowPanel.PaletteCategory category)
    {
        shownCategory = category;
        return adapter.selectCategory(category);
    }

    /** Marks the palette's row (none for Palette.NONE or a palette not listed). */
    void select(Palette palette)
    {
        adapter.setSelectedPosition(adapter.indexOfGuid(palette.getGuid()));
    }

    /** The panel picked the palette in its own list: the browser marks it too. */
    void syncSelection(Palette palette)
    {
        select(palette);
    }

    /** Reloads the shown category (palettes were downloaded or removed). */
    void refresh()
    {
        EyeShadowPanel.PaletteCategory category = adapter.getCategory();
        adapter.selectCategory(EyeShadowPanel.PaletteCategory.UNDEFINED);
        adapter.selectCategory(category);
    }

    /** The palette was changed or removed (a favorite undone): its row is redrawn or removed. */
    void updatePalette(String guid)
    {
        int position = adapter.indexOfGuid(guid);
        if (position >= 0)
        {
            refresh();
        }
    }

    static final class Builder
    {
        private EyeShadowPanel panel;
        private View view;
        private SkuUnit2 skuUnit;
        private SkuUnit skuActions;

        Builder setPanel(EyeShadowPanel panel)
        {
            this.panel = panel;
            return this;
        }

        Builder setView(View view)
        {
            this.view = view;
            return this;
        }

        Builder setSkuUnit(SkuUnit2 skuUnit)
        {
            this.skuUnit = skuUnit;
            return this;
        }

        Builder setSkuActions(SkuUnit skuActions)
        {
            this.skuActions = skuActions;
            return this;
        }

        PaletteBrowser build()
        {
            return new PaletteBrowser(this);
        }
    }
}
