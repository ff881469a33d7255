/*
 * Draws one swatch view for each palette colour in the block found by id under the root, and
 * reports taps to a listener. The widget keeps the selected index itself: setColors rebuilds the
 * swatches, updateColorStates only recolours them, and both reapply the stored selection. A tap or
 * long tap activates that swatch and then calls the listener, so the Builder needs a listener set
 * before build, or the first tap throws on the null listener.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The colour picker's swatch row, one swatch a colour of the palette, in the picker's colour
 * block: a tap selects a swatch, a long tap selects it and asks for a colour code.
 */
final class ColorPickerWidget {

    /**
     * No child has index -1, so activating it leaves every swatch inactive.
     */
    static final int UNSELECTED = -1;

    interface OnSelectListener {
        void onSelect(int index, boolean longClick);
    }

    private final ViewGroup block;
    private final OnSelectListener listener;
    private int selection = UNSELECTED;

    private ColorPickerWidget(Builder builder) {
        block = builder.root.findViewById(R.id.color_picker_block);
        listener = builder.listener;
    }

    int getSelection() {
        return selection;
    }

    /**
     * Selects as a tap would, telling the listener with longClick false.
     */
    void select(int index) {
        setActivatedIndex(index);
        listener.onSelect(index, false);
    }

    /**
     * Stores the index even when it is past the last swatch; then no swatch is activated, and the
     * listener is not told.
     */
    void setActivatedIndex(int index) {
        selection = index;
        for (int i = 0; i < block.getChildCount(); i++) {
            block.getChildAt(i).setActivated(i == index);
        }
    }

    void setColors(List<YMKPrimitiveData.Color> colors) {
        // The old swatches and their listeners go, but the selection stays; after a shorter list,
        // a stored index past the end activates nothing.
        block.removeAllViews();
        for (int i = 0; i < colors.size(); i++) {
            final int index = i;
            View swatch = new View(block.getContext());
            swatch.setOnClickListener(v -> onSwatch(index, false));
            swatch.setOnLongClickListener(v -> onSwatch(index, true));
            // Zero width with weight 1 gives each swatch an equal share of the block's width.
            block.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        updateColorStates(colors);
    }

    /** Redraws the swatches in the given colours, keeping the selection. */
    void updateColorStates(List<YMKPrimitiveData.Color> colors) {
        // Stops at the shorter of the two counts; extra colours are ignored and extra swatches
        // keep their old colour.
        for (int i = 0; i < block.getChildCount() && i < colors.size(); i++) {
            block.getChildAt(i).setBackgroundColor(colors.get(i).getColor());
        }
        setActivatedIndex(selection);
    }

    private boolean onSwatch(int index, boolean longClick) {
        setActivatedIndex(index);
        listener.onSelect(index, longClick);
        // Returning true consumes a long tap, so no click follows it.
        return true;
    }

    static final class Builder {
        private final View root;
        private OnSelectListener listener;

        Builder(View root) {
            this.root = root;
        }

        Builder setOnSelectListener(OnSelectListener listener) {
            this.listener = listener;
            return this;
        }

        /** Swatches are plain views sharing the block's width. */
        Builder useDefaultLayout() {
            // Changes nothing: the swatches that setColors builds already use this layout.
            return this;
        }

        ColorPickerWidget build() {
            return new ColorPickerWidget(this);
        }
    }
}
