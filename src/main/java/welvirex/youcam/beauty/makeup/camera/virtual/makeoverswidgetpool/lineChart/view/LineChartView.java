/*
 * Draws a line chart by mapping chart values in the current viewport onto a content rectangle that
 * onDraw recomputes from the view's padding, the dp chart padding and room for any axes. Touch
 * events go first to the scale detector and then to the gesture detector. Drags and pinches both
 * end in moveViewport, which shifts or resizes the current viewport horizontally and keeps its
 * left edge inside the maximum viewport. Taps ask the renderer for the touched point. Any
 * selection is checked against the current data before it is kept or reported to the listener.
 * When calculation is enabled, new data resets both viewports to the bounds of its points.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.listener.ValueTouchListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.Line;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.LineChartData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.PointValue;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.SelectedValue;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.Viewport;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.renderer.AxesRenderer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.renderer.LineChartRenderer;

/**
 * A line chart. The current viewport (chart values) is mapped onto the content rectangle; dragging
 * scrolls it and pinching zooms it horizontally inside the maximum viewport, when enabled. A tap
 * selects the nearest point and tells the listener.
 */
public class LineChartView extends View {
    /**
     * Shared "no selection" value: selected is reset to it rather than to null, so
     * selected.isSet() can be called at any time.
     */
    private static final SelectedValue NOTHING = new SelectedValue(-1, -1, SelectedValue.SelectedValueType.NONE);

    private LineChartData data = new LineChartData(Collections.<Line>emptyList());
    private LineChartRenderer chartRenderer = new LineChartRenderer(this);
    private final AxesRenderer axesRenderer = new AxesRenderer(this);
    private ValueTouchListener touchListener;
    /**
     * A unit range on both axes until setMaximumViewport or calculateViewport replaces it.
     */
    private Viewport maximumViewport = new Viewport(0, 1, 1, 0);
    /**
     * A separate copy, because moveViewport edits its fields in place and must not move the
     * maximum viewport with it.
     */
    private Viewport currentViewport = new Viewport(maximumViewport);
    private SelectedValue selected = NOTHING;
    /**
     * Only set in onDraw, so before the first draw it is empty and the pixel mapping has no area.
     */
    private final Rect contentRect = new Rect();
    /**
     * Held in dp and converted to pixels at draw time.
     */
    private final Rect chartPadding = new Rect();
    private boolean viewportCalculationEnabled = true;
    private boolean valueSelectionEnabled;
    private boolean zoomEnabled = true;
    private boolean scrollEnabled = true;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event makes onTouchEvent report it as handled, so the
                // view receives the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // An empty content rectangle would otherwise divide by zero below.
                if (!scrollEnabled || contentRect.width() <= 0) {
                    return false;
                }
                // The pixel distance is converted into chart units at the current scale and the
                // width is kept. For example, a 500 px content width showing 10 units turns a 50
                // px drag into 1 unit.
                moveViewport(dx * currentViewport.width() / contentRect.width(), currentViewport.width());
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A non-positive factor would give an infinite or negative width.
                if (!zoomEnabled || detector.getScaleFactor() <= 0) {
                    return false;
                }
                // The new width is the current width divided by the factor, capped at the maximum
                // width. Shifting left by half the shrink keeps the centre: width 10 at factor 2
                // gives 5 and a shift of 2.5.
                final float width = Math.min(maximumViewport.width(), currentViewport.width() / detector.getScaleFactor());
                moveViewport((currentViewport.width() - width) / 2, width);
                return true;
            }
        });
    }

    public void setLineChartData(LineChartData data) {
        this.data = data;
        // A selection whose indices fall outside the new data is dropped without telling the
        // listener.
        if (!isValid(selected)) {
            selected = NOTHING;
        }
        // Does nothing unless calculation is enabled and the data has at least one point.
        calculateViewport();
        invalidate();
    }

    public LineChartData getLineChartData() {
        return data;
    }

    /** Recomputes the viewport from the data when enabled and redraws. */
    public void refreshChart() {
        calculateViewport();
        invalidate();
    }

    public void setOnValueTouchListener(ValueTouchListener listener) {
        touchListener = listener;
    }

    /** When enabled, new data sets both viewports to the bounds of its points. */
    public void setViewportCalculationEnabled(boolean enabled) {
        viewportCalculationEnabled = enabled;
    }

    /** When enabled, a tap beside the points keeps the selection instead of clearing it. */
    public void setValueSelectionEnabled(boolean enabled) {
        valueSelectionEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void setMaximumViewport(Viewport viewport) {
        // Copied, and not applied to the current viewport here; a later calculateViewport
        // overwrites it.
        maximumViewport = new Viewport(viewport);
        invalidate();
    }

    public void setCurrentViewport(Viewport viewport) {
        currentViewport = new Viewport(viewport);
        invalidate();
    }

    public Viewport getCurrentViewport() {
        // A copy, so callers cannot move the chart by editing the result.
        return new Viewport(currentViewport);
    }

    /** Padding around the chart, in dp. */
    public void setChartPadding(int left, int top, int right, int bottom) {
        chartPadding.set(left, top, right, bottom);
        invalidate();
    }

    public LineChartRenderer getChartRenderer() {
        return chartRenderer;
    }

    public void setChartRenderer(LineChartRenderer renderer) {
        chartRenderer = renderer;
        invalidate();
    }

    public AxesRenderer getAxesRenderer() {
        return axesRenderer;
    }

    /** Selects the value and tells the listener, as a tap on it would. */
    public void selectValue(SelectedValue value) {
        setSelectValue(value);
        // pointOf can index the data here because setSelectValue has kept only a value whose
        // indices isValid found in range.
        if (selected.isSet() && touchListener != null) {
            touchListener.onValueTouched(selected.getLineIndex(), selected.getPointIndex(), pointOf(selected));
        }
    }

    /** Selects the value without telling the listener; an invalid value clears the selection. */
    public void setSelectValue(SelectedValue value) {
        selected = isValid(value) ? value : NOTHING;
        invalidate();
    }

    public Rect getContentRect() {
        return contentRect;
    }

    public float toPixelX(float x) {
        // Worked example: with viewport left 0 and width 10 on content left 20 and width 500, x =
        // 4 maps to 20 + 4 * 50 = 220.
        return contentRect.left + (x - currentViewport.left) * contentRect.width() / nonZero(currentViewport.width());
    }

    public float toPixelY(float y) {
        // The y axis is flipped: the viewport bottom maps to the content bottom and larger values
        // go up.
        return contentRect.bottom - (y - currentViewport.bottom) * contentRect.height() / nonZero(currentViewport.height());
    }

    public float dp(float value) {
        // Converts dp to pixels with the display density, so 16 dp is 32 px at density 2.
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, but its result is ignored; only the gesture
        // detector's result decides whether the event is handled.
        scaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reserves 24 dp on the left when there is a left Y axis, 16 dp at the top, and 20 dp at
        // the bottom when there is a bottom X axis. For example, at density 2 a left chart padding
        // of 8 with a Y axis gives (8 + 24) * 2 = 64 px plus the view's padding.
        contentRect.set(
                getPaddingLeft() + (int) dp(chartPadding.left + (data.getAxisYLeft() != null ? 24 : 0)),
                getPaddingTop() + (int) dp(chartPadding.top + 16),
                getWidth() - getPaddingRight() - (int) dp(chartPadding.right),
                getHeight() - getPaddingBottom() - (int) dp(chartPadding.bottom + (data.getAxisXBottom() != null ? 20 : 0)));
        // The axes are drawn first so the lines are painted over them.
        axesRenderer.draw(canvas, data);
        chartRenderer.draw(canvas, data, selected);
    }

    private void onTap(float x, float y) {
        final SelectedValue touched = chartRenderer.findTouched(data, x, y);
        if (touched.isSet()) {
            selectValue(touched);
        } else if (!valueSelectionEnabled && selected.isSet()) {
            setSelectValue(NOTHING);
            if (touchListener != null) {
                touchListener.onValueDeselected();
            }
        }
    }

    private void moveViewport(float dx, float width) {
        float left = currentViewport.left + dx;
        // Clamps left to the range from max.left to max.right - width, so the right edge stays
        // inside the maximum. For example, with a maximum of 0..20 and width 5, a left of 18
        // becomes 15.
        left = Math.max(maximumViewport.left, Math.min(left, maximumViewport.right - width));
        currentViewport.left = left;
        // Only left and right change; top and bottom are left as they were.
        currentViewport.right = left + width;
        invalidate();
    }

    private void calculateViewport() {
        if (!viewportCalculationEnabled) {
            return;
        }
        // Stays null when no line has a point, and then both viewports are left unchanged.
        Viewport bounds = null;
        for (Line line : data.getLines()) {
            for (PointValue p : line.getValues()) {
                if (bounds == null) {
                    bounds = new Viewport(p.getX(), p.getY(), p.getX(), p.getY());
                } else {
                    bounds.left = Math.min(bounds.left, p.getX());
                    bounds.right = Math.max(bounds.right, p.getX());
                    // Top takes the largest y and bottom the smallest, matching toPixelY, which
                    // places larger values higher.
                    bounds.top = Math.max(bounds.top, p.getY());
                    bounds.bottom = Math.min(bounds.bottom, p.getY());
                }
            }
        }
        if (bounds != null) {
            maximumViewport = bounds;
            // Any scroll or zoom is discarded: the current viewport becomes a copy of the full
            // bounds.
            currentViewport = new Viewport(bounds);
        }
    }

    private boolean isValid(SelectedValue value) {
        // Requires a non-null, set value whose line index is below the line count and whose point
        // index is below that line's point count.
        return value != null && value.isSet() && value.getLineIndex() < data.getLines().size()
                && value.getPointIndex() < data.getLines().get(value.getLineIndex()).getValues().size();
    }

    private PointValue pointOf(SelectedValue value) {
        return data.getLines().get(value.getLineIndex()).getValues().get(value.getPointIndex());
    }

    private static float nonZero(float value) {
        // Substitutes 1 for a zero span, as when all points share one x or y, so the pixel mapping
        // does not divide by zero.
        return value == 0 ? 1 : value;
    }
}
