/*
 * Draws the two axes of a LineChartView from LineChartData, mapping each axis value to pixels
 * through toPixelX or toPixelY and skipping values outside the content rect. Both axes share one
 * text paint, so prepare resets colour and size per axis and the typeface is set before each group
 * of labels. setHighlightedIndex stores an index into the bottom axis values and asks the chart to
 * redraw.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.Axis;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.AxisValue;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.LineChartData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.view.LineChartView;

/**
 * Draws the bottom axis (a line under the chart and its labels) and the left axis labels. The
 * label at the highlighted index of the bottom axis is drawn bold.
 */
public class AxesRenderer {
    private final LineChartView chart;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    /**
     * -1 matches no index, so no label is bold until an index is set.
     */
    private int highlightedIndex = -1;

    public AxesRenderer(LineChartView chart) {
        this.chart = chart;
        // Centre alignment puts each label's middle on its x; for the left axis that centres
        // labels 12 dp left of the content rect.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setHighlightedIndex(int index) {
        highlightedIndex = index;
        // invalidate schedules a redraw that picks up the new bold label.
        chart.invalidate();
    }

    public void draw(Canvas canvas, LineChartData data) {
        final Rect content = chart.getContentRect();
        final Axis bottom = data.getAxisXBottom();
        if (bottom != null) {
            linePaint.setColor(bottom.getLineColor());
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, linePaint);
            prepare(bottom);
            // The baseline sits one text height plus 4 dp below the axis line, so the labels hang
            // under it.
            final float baseline = content.bottom + chart.dp(4) + textPaint.getTextSize();
            for (int i = 0; i < bottom.getValues().size(); i++) {
                final AxisValue value = bottom.getValues().get(i);
                final float x = chart.toPixelX(value.getValue());
                // One pixel of slack keeps labels lying exactly on the content edges despite float
                // rounding.
                if (x < content.left - 1 || x > content.right + 1) {
                    continue;
                }
                // Set for each label so the bold one does not carry over to the next.
                textPaint.setTypeface(i == highlightedIndex ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                canvas.drawText(label(bottom, value), x, baseline, textPaint);
            }
        }
        final Axis left = data.getAxisYLeft();
        if (left != null) {
            prepare(left);
            // Reset here because the last bottom label drawn may have been bold.
            textPaint.setTypeface(Typeface.DEFAULT);
            final float x = content.left - chart.dp(12);
            for (AxisValue value : left.getValues()) {
                final float y = chart.toPixelY(value.getValue());
                if (y >= content.top - 1 && y <= content.bottom + 1) {
                    // Adding a third of the text size lowers the baseline so the text sits roughly
                    // centred on its value.
                    canvas.drawText(label(left, value), x, y + textPaint.getTextSize() / 3, textPaint);
                }
            }
        }
    }

    private void prepare(Axis axis) {
        textPaint.setColor(axis.getTextColor());
        // Axis sizes are in sp; e.g. 12 at a scaledDensity of 3 gives 36 px.
        textPaint.setTextSize(axis.getTextSize() * chart.getResources().getDisplayMetrics().scaledDensity);
    }

    private static String label(Axis axis, AxisValue value) {
        final String label = value.getLabel();
        final int max = axis.getMaxLabelChars();
        // For example a max of 3 turns "Monday" into "Mon"; a max of 0 keeps it whole.
        return max > 0 && label.length() > max ? label.substring(0, max) : label;
    }
}
