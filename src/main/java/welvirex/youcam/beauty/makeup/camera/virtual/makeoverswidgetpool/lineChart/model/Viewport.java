package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model;

/** A rectangle in chart values: x grows to the right, y grows upwards (top above bottom). */
public class Viewport {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Viewport(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Viewport(Viewport other) {
        this(other.left, other.top, other.right, other.bottom);
    }

    public final float width() {
        return right - left;
    }

    public final float height() {
        return top - bottom;
    }
}
