package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model;

import java.util.List;

/** The lines of a chart and its bottom and left axes (either may be null). */
public class LineChartData {
    private final List<Line> lines;
    private Axis axisXBottom;
    private Axis axisYLeft;

    public LineChartData(List<Line> lines) {
        this.lines = lines;
    }

    public List<Line> getLines() {
        return lines;
    }

    public void setAxisXBottom(Axis axis) {
        this.axisXBottom = axis;
    }

    public Axis getAxisXBottom() {
        return axisXBottom;
    }

    public void setAxisYLeft(Axis axis) {
        this.axisYLeft = axis;
    }

    public Axis getAxisYLeft() {
        return axisYLeft;
    }
}
