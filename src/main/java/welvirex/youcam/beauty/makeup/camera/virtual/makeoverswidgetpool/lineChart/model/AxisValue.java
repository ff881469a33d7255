/*
 * Pairs a chart value with the text drawn for it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model;

/** A labelled position on an axis. */
public class AxisValue {
    private final float value;
    private String label;

    public AxisValue(float value) {
        this.value = value;
        // The default label is the float's text, so 3 shows as "3.0" until setLabel replaces it.
        this.label = String.valueOf(value);
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
