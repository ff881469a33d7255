package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Palette;

/**
 * What the Perfect Style palette rows (PerfectStylePaletteAdapter) call on the panel's controller,
 * and the drawables their colours are drawn with. EyeShadowController is the one that the panel
 * builds.
 */
abstract class EyeShadowPaletteController
{
    final Drawable normalDrawable;
    final Drawable activeDrawable;

    EyeShadowPaletteController(Drawable normalDrawable, Drawable activeDrawable)
    {
        this.normalDrawable = normalDrawable;
        this.activeDrawable = activeDrawable;
    }

    /** The user tapped a palette row: it is now the adapter's selected row. */
    abstract void onPaletteSelected();

    /** The user toggled a row's favorite button (the view holds the new state). */
    abstract void onFavoriteClick(View view, PerfectStylePaletteAdapter.PaletteItem item);

    /** The user tapped a colour of the selected row; enable: it was not selected before. */
    abstract void onColorSelected(int index, boolean enable);

    /**
     * A row's choice: the palette it was built with (the base), the palette now chosen, its
     * colours, the colour selected, and the colours last committed.
     */
    static final class PaletteState implements EyeShadowController.PaletteSelection
    {
        static final PaletteState EMPTY = new PaletteState(Palette.NONE, Palette.NONE);

        private final Palette basePalette;
        private final Palette palette;
        private List<YMKPrimitiveData.Color> colors;
        private List<YMKPrimitiveData.Color> savedColors;
        private int selectedIndex = -1;

        PaletteState(Palette basePalette, Palette palette)
        {
            this.basePalette = basePalette;
            this.palette = palette;
            this.colors = copyOf(palette.getColors());
            this.savedColors = copyOf(colors);
        }

        PaletteState(PaletteState other)
        {
            this.basePalette = other.basePalette;
            this.palette = other.palette;
            this.colors = copyOf(other.colors);
            this.savedColors = copyOf(other.savedColors);
            this.selectedIndex = other.selectedIndex;
        }

        /** The row's palette, now showing the data palette; the colour selected carries over, and the colours, when the palette is the same. */
        PaletteState(Palette basePalette, Palette palette, PaletteState previous)
        {
            this(basePalette, palette);
            if (previous != null && previous.selectedIndex < colors.size())
            {
                selectedIndex = previous.selectedIndex;
            }
            if (previous != null && palette.equals(previous.palette))
            {
                colors = copyOf(previous.colors);
            }
        }

        private static List<YMKPrimitiveData.Color> copyOf(List<? extends YMKPrimitiveData.Color> colors)
        {
            return colors == null ? new ArrayList<YMKPrimitiveData.Color>() : new ArrayList<YMKPrimitiveData.Color>(colors);
        }

        /** The current colours become the committed ones. */
        void commit()
        {
            savedColors = copyOf(colors);
        }

        Palette getSelectedPalette()
        {
            return palette;
        }

        int getSelectedIndex()
        {
            return selectedIndex;
        }

        void setSelectedIndex(int selectedIndex)
        {
            this.selectedIndex = selectedIndex;
        }

        void setColors(List<YMKPrimitiveData.Color> colors)
        {
            this.colors = copyOf(colors);
        }

        @Override
        public Palette getPalette()
        {
            return palette;
        }

        @Override
        public Palette getBasePalette()
        {
            return basePalette;
        }

        @Override
        public List<YMKPrimitiveData.Color> getColors()
        {
            return colors;
        }

        @Override
        public List<YMKPrimitiveData.Color> getCustomColors()
        {
            return palette.isCustom() ? colors : Collections.<YMKPrimitiveData.Color>emptyList();
        }

        @Override
        public List<YMKPrimitiveData.Color> getSavedColors()
        {
            return savedColors;
        }
    }
}
