/*
 * A mutable x/y pair in chart values; set returns this so a point can be moved and reused in one
 * expression.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model;

/** One point of a line, in chart values. */
public class PointValue {
    private float x;
    private float y;

    public PointValue(float x, float y) {
        set(x, y);
    }

    public PointValue set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
