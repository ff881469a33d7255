/*
 * Holds an axis's values and its drawing settings. Every setter returns this so calls can be
 * chained after the constructor, and AxesRenderer reads the settings on every draw.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model;

import android.graphics.Color;

import java.util.List;

/** An axis: its labelled values, text size (sp), label length limit (0 = none) and colours. */
public class Axis {
    private final List<AxisValue> values;
    /**
     * Scaled by the display's scaledDensity when drawn, so 12 becomes 24 pixels at a scaled
     * density of 2.
     */
    private int textSize = 12;
    /**
     * Zero (the default) or a negative value keeps labels whole; a positive value cuts longer
     * labels to that many chars.
     */
    private int maxLabelChars;
    private int textColor = Color.DKGRAY;
    /**
     * Used for the line drawn along the bottom axis; the left axis has no line.
     */
    private int lineColor = Color.LTGRAY;

    public Axis(List<AxisValue> values) {
        this.values = values;
    }

    public List<AxisValue> getValues() {
        return values;
    }

    public Axis setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public int getTextSize() {
        return textSize;
    }

    public Axis setMaxLabelChars(int maxLabelChars) {
        this.maxLabelChars = maxLabelChars;
        return this;
    }

    public int getMaxLabelChars() {
        return maxLabelChars;
    }

    public Axis setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public Axis setLineColor(int lineColor) {
        this.lineColor = lineColor;
        return this;
    }

    public int getLineColor() {
        return lineColor;
    }
}
