/*
 * Sets colour tints on a SeekBar's progress, track and thumb, or a gradient background. Only the
 * progress-colour and gradient setters take an invalidate flag and redraw when it is true.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.widget.SeekBar;

/** Colours the parts of the colour picker's seek bars; {@code invalidate} redraws the bar at once. */
final class SeekBarStyler {

    private SeekBarStyler() {
    }

    static void setProgressColor(SeekBar seekBar, int color, boolean invalidate) {
        seekBar.setProgressTintList(ColorStateList.valueOf(color));
        redraw(seekBar, invalidate);
    }

    static void clearProgressColor(SeekBar seekBar) {
        // A null tint list removes the tint, so the progress drawable shows its own colours.
        seekBar.setProgressTintList(null);
    }

    /** The whole track shows the gradient, left to right. */
    static void setProgressGradient(SeekBar seekBar, int[] colors, boolean invalidate) {
        // Both tints are cleared so the progress and track drawables are not coloured over the
        // gradient, which becomes the view's background.
        seekBar.setProgressTintList(null);
        seekBar.setProgressBackgroundTintList(null);
        seekBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        redraw(seekBar, invalidate);
    }

    static void setBarColor(SeekBar seekBar, int color) {
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    static void setThumbColor(SeekBar seekBar, int color) {
        seekBar.setThumbTintList(ColorStateList.valueOf(color));
    }

    static void setBackgroundColor(SeekBar seekBar, int color) {
        seekBar.setBackgroundColor(color);
    }

    private static void redraw(SeekBar seekBar, boolean invalidate) {
        // Redraws only when the caller asks.
        if (invalidate) {
            seekBar.invalidate();
        }
    }
}
