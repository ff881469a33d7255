/*
 * Carries a line's points and every display option that LineChartRenderer reads. Every setter
 * returns this for chaining, and the point list is the one given to the constructor.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model;

import android.graphics.Color;

import java.util.List;

/** A line of points with its look: colours, point shape and size (dp), stroke (dp), area fill. */
public class Line {
    private final List<PointValue> values;
    private int color = Color.DKGRAY;
    /**
     * When drawn, this colour's own alpha is replaced by areaTransparency.
     */
    private int areaColor = Color.LTGRAY;
    private int pointColor = Color.DKGRAY;
    private ValueShape shape = ValueShape.CIRCLE;
    /**
     * When true, points are joined with cubic curves whose control points sit at the horizontal
     * midpoint; otherwise with straight segments.
     */
    private boolean cubic;
    /**
     * A filled line gets a closed area reaching down to the bottom of the content rect.
     */
    private boolean filled;
    /**
     * When false, only the selected point gets a mark.
     */
    private boolean hasPoints = true;
    /**
     * When false, a value label appears only above the selected point.
     */
    private boolean hasLabels;
    /**
     * The default 64 of 255 is about a quarter opaque.
     */
    private int areaTransparency = 64;
    /**
     * Converted with chart.dp; a selected point is drawn at 1.5 times, so 6 becomes 9 dp. For
     * squares it is half the side.
     */
    private int pointRadius = 6;
    private int strokeWidth = 3;

    public Line(List<PointValue> values) {
        this.values = values;
    }

    public List<PointValue> getValues() {
        return values;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    public Line setAreaColor(int areaColor) {
        this.areaColor = areaColor;
        return this;
    }

    public int getAreaColor() {
        return areaColor;
    }

    public Line setPointColor(int pointColor) {
        this.pointColor = pointColor;
        return this;
    }

    public int getPointColor() {
        return pointColor;
    }

    public Line setShape(ValueShape shape) {
        this.shape = shape;
        return this;
    }

    public ValueShape getShape() {
        return shape;
    }

    public Line setCubic(boolean cubic) {
        this.cubic = cubic;
        return this;
    }

    public boolean isCubic() {
        return cubic;
    }

    public Line setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    public boolean isFilled() {
        return filled;
    }

    public Line setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
        return this;
    }

    public boolean hasPoints() {
        return hasPoints;
    }

    public Line setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }

    public boolean hasLabels() {
        return hasLabels;
    }

    /** Alpha (0-255) of the area under the line. */
    public Line setAreaTransparency(int areaTransparency) {
        this.areaTransparency = areaTransparency;
        return this;
    }

    public int getAreaTransparency() {
        return areaTransparency;
    }

    public Line setPointRadius(int pointRadius) {
        this.pointRadius = pointRadius;
        return this;
    }

    public int getPointRadius() {
        return pointRadius;
    }

    public Line setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }
}
