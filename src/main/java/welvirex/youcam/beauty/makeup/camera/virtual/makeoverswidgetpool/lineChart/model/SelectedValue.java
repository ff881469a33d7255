/*
 * An immutable selection made of a line index, a point index and a type. isSet counts it as a
 * selection only when both indexes are non-negative and the type is not NONE.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model;

/** Which point of which line is selected; a negative index means nothing. */
public class SelectedValue {
    public enum SelectedValueType {
        NONE, LINE
    }

    private final int lineIndex;
    private final int pointIndex;
    private final SelectedValueType type;

    public SelectedValue(int lineIndex, int pointIndex, SelectedValueType type) {
        this.lineIndex = lineIndex;
        this.pointIndex = pointIndex;
        this.type = type;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public SelectedValueType getType() {
        return type;
    }

    public boolean isSet() {
        // For example (0, 2, NONE) is unset despite valid indexes, and so is (-1, -1, LINE).
        return lineIndex >= 0 && pointIndex >= 0 && type != SelectedValueType.NONE;
    }
}
