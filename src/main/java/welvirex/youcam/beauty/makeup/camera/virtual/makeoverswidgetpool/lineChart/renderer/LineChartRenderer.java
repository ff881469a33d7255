/*
 * Draws every line of a LineChartData onto the chart's canvas and finds touched points, both
 * through the chart's toPixelX and toPixelY mapping. For each non-empty line, draw builds one
 * shared Path, fills the area below it when asked, strokes it, then draws each point and label,
 * enlarging the point that matches the SelectedValue. findTouched scans every point for the
 * nearest one within 24 dp and returns an unset SelectedValue when none is close enough.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.Line;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.LineChartData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.PointValue;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.SelectedValue;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.ValueShape;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.view.LineChartView;

/** Draws the lines (area, stroke, points, value labels) and finds the point under a touch. */
public class LineChartRenderer {
    private final LineChartView chart;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Also paints the filled area, so its colour is set again before each use.
     */
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every line; buildPath resets it first.
     */
    private final Path path = new Path();

    public LineChartRenderer(LineChartView chart) {
        this.chart = chart;
        linePaint.setStyle(Paint.Style.STROKE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // Label size is fixed in dp and does not follow any axis text size.
        labelPaint.setTextSize(chart.dp(10));
    }

    public void draw(Canvas canvas, LineChartData data, SelectedValue selected) {
        final Rect content = chart.getContentRect();
        canvas.save();
        // The clip widens the content rect by 8 dp at the sides and bottom and 16 dp at the top,
        // so edge points and the labels above them are not cut off.
        canvas.clipRect(content.left - chart.dp(8), content.top - chart.dp(16), content.right + chart.dp(8), content.bottom + chart.dp(8));
        final List<Line> lines = data.getLines();
        for (int l = 0; l < lines.size(); l++) {
            final Line line = lines.get(l);
            final List<PointValue> values = line.getValues();
            // Skipping empty lines also keeps the area code below from indexing an empty list.
            if (values.isEmpty()) {
                continue;
            }
            buildPath(line);
            if (line.isFilled()) {
                // Copies the stroke path so closing the area down to the bottom edge leaves the
                // line drawn after it unchanged.
                final Path area = new Path(path);
                area.lineTo(chart.toPixelX(values.get(values.size() - 1).getX()), content.bottom);
                area.lineTo(chart.toPixelX(values.get(0).getX()), content.bottom);
                area.close();
                pointPaint.setColor(line.getAreaColor());
                // setAlpha after setColor replaces the area colour's alpha with the line's
                // transparency.
                pointPaint.setAlpha(line.getAreaTransparency());
                canvas.drawPath(area, pointPaint);
            }
            linePaint.setColor(line.getColor());
            linePaint.setStrokeWidth(chart.dp(line.getStrokeWidth()));
            canvas.drawPath(path, linePaint);
            for (int p = 0; p < values.size(); p++) {
                // l and p are compared directly with the selection, so it must refer to this same
                // data.
                final boolean isSelected = selected != null && selected.isSet()
                        && selected.getLineIndex() == l && selected.getPointIndex() == p;
                drawPoint(canvas, line, values.get(p), isSelected);
            }
        }
        // Matches the save above and drops the clip.
        canvas.restore();
    }

    private void buildPath(Line line) {
        path.reset();
        float prevX = 0;
        float prevY = 0;
        final List<PointValue> values = line.getValues();
        for (int i = 0; i < values.size(); i++) {
            final float x = chart.toPixelX(values.get(i).getX());
            final float y = chart.toPixelY(values.get(i).getY());
            if (i == 0) {
                path.moveTo(x, y);
            } else if (line.isCubic()) {
                // Both control points share the midpoint x, giving a flat tangent at each point;
                // from (0,100) to (40,20) the controls are (20,100) and (20,20).
                final float midX = (prevX + x) / 2;
                path.cubicTo(midX, prevY, midX, y, x, y);
            } else {
                path.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }
    }

    private void drawPoint(Canvas canvas, Line line, PointValue value, boolean selected) {
        final float x = chart.toPixelX(value.getX());
        final float y = chart.toPixelY(value.getY());
        // For example a radius of 6 dp is drawn as 9 dp when selected.
        final float radius = chart.dp(line.getPointRadius()) * (selected ? 1.5f : 1f);
        if (line.hasPoints() || selected) {
            // setColor sets the full ARGB, so the alpha left over from the area fill does not
            // carry over.
            pointPaint.setColor(line.getPointColor());
            if (line.getShape() == ValueShape.SQUARE) {
                canvas.drawRect(x - radius, y - radius, x + radius, y + radius, pointPaint);
            } else {
                canvas.drawCircle(x, y, radius, pointPaint);
            }
        }
        if (line.hasLabels() || selected) {
            labelPaint.setColor(line.getColor());
            // The value is rounded, so 12.6 shows as 13, and drawn 3 dp above the mark's top edge.
            canvas.drawText(String.valueOf(Math.round(value.getY())), x, y - radius - chart.dp(3), labelPaint);
        }
    }

    /** The point nearest to (x, y) within its touch radius, or an unset value. */
    public SelectedValue findTouched(LineChartData data, float x, float y) {
        final List<Line> lines = data.getLines();
        // Distances are compared squared, so no square root is needed.
        final float touchRadius = chart.dp(24);
        int bestLine = -1;
        int bestPoint = -1;
        float best = touchRadius * touchRadius;
        for (int l = 0; l < lines.size(); l++) {
            final List<PointValue> values = lines.get(l).getValues();
            for (int p = 0; p < values.size(); p++) {
                final float dx = chart.toPixelX(values.get(p).getX()) - x;
                final float dy = chart.toPixelY(values.get(p).getY()) - y;
                final float distance = dx * dx + dy * dy;
                // With <=, on a tie the later line or point wins, and a point exactly on the
                // radius still counts.
                if (distance <= best) {
                    best = distance;
                    bestLine = l;
                    bestPoint = p;
                }
            }
        }
        // When nothing fell inside the radius the indexes stay -1 and the type is NONE, so isSet
        // is false.
        return new SelectedValue(bestLine, bestPoint,
                bestLine < 0 ? SelectedValue.SelectedValueType.NONE : SelectedValue.SelectedValueType.LINE);
    }
}
