package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.listener;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.PointValue;

/** Told when a tap on the chart selects a point, or clears the selection. */
public interface ValueTouchListener {
    void onValueTouched(int lineIndex, int pointIndex, PointValue value);

    void onValueDeselected();
}
