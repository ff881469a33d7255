package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Palette;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Pattern2;
import widget.dialogs.BusyIndicatorDialog;

/**
 * The eye shadow panel's Perfect Style palettes: the palette list whose rows hold the colours the
 * user chose (PerfectStylePaletteAdapter), the intensity bar, the reset buttons and the favorite
 * toggles; it tells the panel what the user selected and applied.
 */
final class EyeShadowController extends EyeShadowPaletteController
{
    /** A palette row's choice, as the panel reads it. */
    interface PaletteSelection
    {
        Palette getPalette();

        /** The palette the row was built with. */
        Palette getBasePalette();

        List<YMKPrimitiveData.Color> getColors();

        /** The colours of a custom (favorite) palette; empty for a preset. */
        List<YMKPrimitiveData.Color> getCustomColors();

        /** The colours last committed. */
        List<YMKPrimitiveData.Color> getSavedColors();
    }

    interface ItemListener
    {
        /** The number of palette rows changed; 0: none to show. */
        void onItemCountChanged(int index);
    }

    interface SelectionListener
    {
        void onPaletteSelected(@NonNull PaletteSelection selection);
    }

    interface ApplyListener
    {
        /** changed: the colours differ from the row's last applied ones; sameBase: the row is the one applied before. */
        void onPaletteApplied(@NonNull PaletteSelection result, boolean changed, boolean sameBase);
    }

    interface FavoriteListener
    {
        void onFavoriteClick(View view, PerfectStylePaletteAdapter.PaletteItem item);
    }

    /** The panel's colour picker, told of the colour the user selected in a row. */
    interface ColorHost
    {
        void onColorSelected(int index);

        /** The panel's colour route: saves the edit's colours and applies them. */
        void onColorsChanged(List<YMKPrimitiveData.Color> colors);
    }

    private final EyeShadowPanel panel;
    private final SeekBarUnit intensitySeekBar;
    private final View resetButton;
    private final View previewButton;
    private PerfectStylePaletteAdapter adapter;
    private Palette appliedBase = Palette.NONE;
    private boolean active = true;
    private View favoriteView;
    private ItemListener itemListener;
    private SelectionListener selectionListener;
    private ApplyListener applyListener;
    private FavoriteListener favoriteListener;
    private ColorHost colorHost;

    EyeShadowController(@NonNull EyeShadowPanel panel, @NonNull View root)
    {
        super(panel.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color),
                panel.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine));
        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(root)
        {
            /**
             * A drag sets the intensity of the row's selected colour (of each, none selected), applied as a colour tap is; on a
             * brand product (no rows of its own) or with no row picked (a category pick keeps the edit's colours), of each of the
             * edit's colours, applied through the panel's colour route.
             */
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking)
            {
                PaletteSelection selection = getSelection();
                if (fromUser && (!panel.skuUnit.isPerfectMode() || selection.getColors().isEmpty()))
                {
                    colorHost.onColorsChanged(withIntensity(panel.getEditCenter().getEyeShadow().getColors(), -1, progress));
                }
                else if (fromUser)
                {
                    setSelectedColors(withIntensity(selection.getColors(), selectedItem().getIndex(), progress));
                    applyListener.onPaletteApplied(getSelection(), true, selection.getBasePalette() == appliedBase);
                }
            }
        };
        this.panel = panel;
        intensitySeekBar.setStopListener(UnitFactory.forEditView(panel).setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        resetButton = root.findViewById(R.id.picker_reset_btn);
        previewButton = root.findViewById(R.id.colorPreviewerPaletteName);
    }

    SeekBarUnit getIntensitySeekBar()
    {
        return intensitySeekBar;
    }

    /** Copies of the colours, the selected one (each, none selected: a negative index) at the intensity. */
    private static List<YMKPrimitiveData.Color> withIntensity(List<YMKPrimitiveData.Color> colors, int selected, int intensity)
    {
        List<YMKPrimitiveData.Color> copies = new ArrayList<>();
        for (YMKPrimitiveData.Color color : colors)
        {
            copies.add(new YMKPrimitiveData.Color(color));
            if (selected < 0 || selected == copies.size() - 1) copies.get(copies.size() - 1).setIntensity(intensity);
        }
        return copies;
    }

    /** The slider shows the intensity of the edit's colours: the selected row colour's, else the first colour's (set, not applied). */
    void showIntensity(List<YMKPrimitiveData.Color> colors)
    {
        int selected = panel.skuUnit.isPerfectMode() && hasSelection() ? selectedItem().getIndex() : -1;
        intensitySeekBar.setProgressValue(colors.get(selected >= 0 && selected < colors.size() ? selected : 0).getIntensity());
    }

    /** A new palette list of the category; rows of palettes the last list showed keep their choice. */
    PerfectStylePaletteAdapter createPaletteAdapter(Activity activity, EyeShadowPanel.PaletteCategory category)
    {
        adapter = new PerfectStylePaletteAdapter(activity, this, adapter);
        adapter.registerAdapterDataObserver(new android.support.v7.widget.RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                itemListener.onItemCountChanged(adapter.getItemCount());
            }
        });
        return adapter;
    }

    void setItemListener(ItemListener itemListener)
    {
        this.itemListener = itemListener;
    }

    void setSelectionListener(SelectionListener selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    void setApplyListener(ApplyListener applyListener)
    {
        this.applyListener = applyListener;
    }

    void setFavoriteListener(FavoriteListener favoriteListener)
    {
        this.favoriteListener = favoriteListener;
    }

    void setColorHost(ColorHost colorHost)
    {
        this.colorHost = colorHost;
    }

    boolean hasSelection()
    {
        return adapter != null && adapter.hasSelection();
    }

    @NonNull
    PaletteSelection getSelection()
    {
        return hasSelection() ? selectedItem().copyState() : PaletteState.EMPTY;
    }

    private PerfectStylePaletteAdapter.PaletteItem selectedItem()
    {
        return adapter.getItem(adapter.getSelectedPosition());
    }

    /** Inactive: the user left the palette (colour) page; taps on rows are not applied. */
    void setActive(boolean active)
    {
        this.active = active;
    }

    /** Forgets the palette list (the SKU has no palettes). */
    void clear()
    {
        adapter = null;
        appliedBase = Palette.NONE;
    }

    /** No row selected. */
    void resetSelection()
    {
        if (adapter != null)
        {
            adapter.clearSelection();
        }
    }

    void setPalette(Palette palette)
    {
        selectPalette(palette);
    }

    /** A new pattern was chosen for the selected row; colours: the row's colours to restore, or null to keep them. */
    void setPattern(Pattern2 pattern, @Nullable List<YMKPrimitiveData.Color> colors)
    {
        if (colors != null)
        {
            setSelectedColors(colors);
        }
    }

    /** Selects the row of the palette (none when it is not listed). */
    void selectPalette(Palette palette)
    {
        if (adapter == null)
        {
            return;
        }
        int position = adapter.indexOfSelectedSku(palette.getGuid());
        if (position < 0)
        {
            position = adapter.indexOfSku(palette.getGuid());
        }
        adapter.setSelectedPosition(position);
        appliedBase = palette;
    }

    /** Redraws the rows. */
    void refresh()
    {
        if (adapter != null)
        {
            adapter.notifyItemsChanged();
        }
    }

    /** Every row's current colours become its committed ones. */
    void reset()
    {
        if (adapter != null)
        {
            adapter.resetAll();
        }
    }

    /** The list is rebuilt next: the applied palette is forgotten. */
    void invalidate()
    {
        appliedBase = Palette.NONE;
    }

    /** The selected row shows the colours saved for the palette. */
    void restoreColors(Palette palette, List<YMKPrimitiveData.Color> colors)
    {
        selectPalette(palette);
        if (colors != null && !colors.isEmpty())
        {
            setSelectedColors(colors);
        }
    }

    void setSelectedColorIndex(int index)
    {
        if (hasSelection())
        {
            PerfectStylePaletteAdapter.PaletteItem item = selectedItem();
            PaletteState state = item.copyState();
            state.setSelectedIndex(index);
            item.setState(state);
        }
    }

    void setSelectedColors(List<YMKPrimitiveData.Color> colors)
    {
        if (hasSelection())
        {
            PerfectStylePaletteAdapter.PaletteItem item = selectedItem();
            PaletteState state = item.copyState();
            state.setColors(colors);
            item.setState(state);
            adapter.notifyItemChanged(adapter.getSelectedPosition());
        }
    }

    void updateResetButtons(int originalResetVisibility, boolean previewVisible)
    {
        resetButton.setVisibility(originalResetVisibility);
        previewButton.setVisibility(previewVisible ? View.VISIBLE : View.GONE);
    }

    /** The row now stands for the palette (a new custom palette made from it). */
    void bindPalette(Palette palette, PerfectStylePaletteAdapter.PaletteItem item)
    {
        item.bindItem(palette);
        refresh();
    }

    /** Undoes the last favorite toggle. */
    void cancelFavorite()
    {
        favoriteView.setActivated(!favoriteView.isActivated());
    }

    @Override
    void onPaletteSelected()
    {
        appliedBase = selectedItem().getPalette();
        selectionListener.onPaletteSelected(getSelection());
    }

    @Override
    void onFavoriteClick(View view, PerfectStylePaletteAdapter.PaletteItem item)
    {
        favoriteView = view;
        favoriteListener.onFavoriteClick(view, item);
    }

    @Override
    void onColorSelected(int index, boolean enable)
    {
        setSelectedColorIndex(index);
        colorHost.onColorSelected(index);
        if (active)
        {
            PaletteSelection selection = getSelection();
            boolean sameBase = selection.getBasePalette() == appliedBase;
            appliedBase = selection.getBasePalette();
            applyListener.onPaletteApplied(selection, enable, sameBase);
        }
    }
}
