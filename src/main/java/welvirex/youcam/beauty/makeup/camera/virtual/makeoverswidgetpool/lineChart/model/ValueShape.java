package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model;

/** The mark drawn at each point of a line. */
public enum ValueShape {
    CIRCLE, SQUARE
}
