/*
 * Holds one ColorSelection, a style together with the colours shown for it, and mirrors it in two
 * lists: the style row and the colour row under it. A style tap goes through select, reports a
 * colour change only when the tapped style differs from the held one, and then always reports the
 * click. A colour tap marks its cell and reports its index. The three listeners start as empty
 * lambdas, so taps work before any listener is set, and setColors swaps the shown colours while
 * keeping the held style.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import io.reactivex.functions.Action;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

/**
 * The hair dye panel's two-colour styles: a row of the styles (palettes) and, under it, the colours
 * of the chosen style, of which the one tapped is the one the colour picker edits.
 */
final class PerfectStyleUnit {

    interface OnPaletteClickListener {
        void onPaletteClick(ColorSelection selection);
    }

    interface OnColorChangeListener {
        void onColorChange(ColorSelection selection);
    }

    interface OnColorIndexChangeListener {
        void onColorIndexChange(int index);
    }

    /** A style and the colours it is shown with. */
    static final class ColorSelection {
        /**
         * The start state and the state selectNone returns to: Palette.NONE with an empty colour
         * list.
         */
        static final ColorSelection NONE = new ColorSelection(SkuUnit2.Palette.NONE, Collections.emptyList());

        private final SkuUnit2.Palette palette;
        private final List<YMKPrimitiveData.Color> colors;

        ColorSelection(SkuUnit2.Palette palette, List<YMKPrimitiveData.Color> colors) {
            this.palette = palette;
            this.colors = colors;
        }

        SkuUnit2.Palette getPalette() {
            return palette;
        }

        List<YMKPrimitiveData.Color> getColors() {
            return colors;
        }
    }

    private final View container;
    private final HairDyePaletteAdapter paletteAdapter;
    private final HairDyeColorAdapter colorAdapter;
    private ColorSelection selection = ColorSelection.NONE;
    private OnPaletteClickListener paletteClickListener = selection -> {
    };
    private OnColorChangeListener colorChangeListener = selection -> {
    };
    private OnColorIndexChangeListener colorIndexChangeListener = index -> {
    };

    PerfectStyleUnit(HairDyePanel panel, View root) {
        container = root.findViewById(R.id.perfectStyleContainer);
        paletteAdapter = new HairDyePaletteAdapter(panel.getActivity());
        colorAdapter = new HairDyeColorAdapter(panel.getActivity(),
                panel.getResources().getDrawable(R.drawable.bg_hair_dye_color_unselected),
                panel.getResources().getDrawable(R.drawable.bg_hair_dye_color_selected));
        ((RecyclerView) root.findViewById(R.id.perfectStylePaletteList)).setAdapter(paletteAdapter);
        ((RecyclerView) root.findViewById(R.id.perfectStyleColorList)).setAdapter(colorAdapter);
        paletteAdapter.setOnTriggerListener(holder -> {
            final SkuUnit2.Palette palette = paletteAdapter.getItem(holder.getItemPosition()).getPalette();
            // This must be computed before select, because select replaces selection and a later
            // comparison would always find them equal. For example, with style A held, a tap on B
            // gives true; select(B, false) then holds B with B's own colours, and onColorChange
            // and onPaletteClick both fire with B.
            final boolean changed = !palette.equals(selection.getPalette());
            // With force false, tapping the style already held returns early, so its edited
            // colours stay and only onPaletteClick fires.
            select(palette, false);
            if (changed) {
                colorChangeListener.onColorChange(selection);
            }
            paletteClickListener.onPaletteClick(selection);
            return true;
        });
        colorAdapter.setOnTriggerListener(holder -> {
            // The tapped position is both the highlighted cell and the reported index; tapping the
            // same cell again reports it again.
            colorAdapter.setSelectedPosition(holder.getItemPosition());
            colorIndexChangeListener.onColorIndexChange(holder.getItemPosition());
            return true;
        });
    }

    void setOnPaletteClickListener(OnPaletteClickListener listener) {
        paletteClickListener = listener;
    }

    void setOnColorChangeListener(OnColorChangeListener listener) {
        colorChangeListener = listener;
    }

    void setOnColorIndexChangeListener(OnColorIndexChangeListener listener) {
        colorIndexChangeListener = listener;
    }

    void hide() {
        container.setVisibility(View.GONE);
    }

    /** Shows the styles, then runs onLoaded (which makes the selection). */
    void setPalettes(List<SkuUnit2.Palette> palettes, Action onLoaded) {
        // The items are set before onLoaded runs so that the select it makes can find the style's
        // position through indexOfPalette.
        paletteAdapter.setItems(palettes);
        container.setVisibility(View.VISIBLE);
        // A failure in onLoaded is logged and swallowed; the styles stay shown with whatever
        // selection was made before the failure.
        try {
            onLoaded.run();
        } catch (Exception e) {
            Log.error("PerfectStyleUnit", "selection after loading failed", e);
        }
    }

    /** Without a selection, no colour of a style can be picked. */
    void setHasSelection(boolean hasSelection) {
        colorAdapter.setHighlight(hasSelection);
    }

    void selectNone() {
        paletteAdapter.clearSelection();
        // After this, a tap on any style other than Palette.NONE counts as a change and reports
        // onColorChange.
        selection = ColorSelection.NONE;
        colorAdapter.setColors(Collections.emptyList());
    }

    /** Selects the style; force shows its own colours again even when it is already selected. */
    void select(SkuUnit2.Palette palette, boolean force) {
        // Styles are compared with equals. With force true the held style's colours are reset to
        // palette.getColors(), dropping any edited ones.
        if (!force && palette.equals(selection.getPalette())) {
            return;
        }
        paletteAdapter.setSelectedPosition(paletteAdapter.indexOfPalette(palette));
        setColorsOf(palette, palette.getColors());
    }

    /** Shows the selected style with these colours (its edited ones). */
    void setColors(List<YMKPrimitiveData.Color> colors) {
        // The held style is kept; while NONE is held, the given colours are paired with
        // Palette.NONE.
        setColorsOf(selection.getPalette(), colors);
    }

    private void setColorsOf(SkuUnit2.Palette palette, List<YMKPrimitiveData.Color> colors) {
        // A new ColorSelection is made each time and stores the given list itself, so a
        // ColorSelection handed to a listener earlier keeps the old pair.
        selection = new ColorSelection(palette, colors);
        colorAdapter.setColors(colors);
    }

    ColorSelection getSelection() {
        return selection;
    }
}
