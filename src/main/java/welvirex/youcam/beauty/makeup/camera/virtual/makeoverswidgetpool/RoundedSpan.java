/*
 * Reserves the text's measured width plus padding on each side, then strokes a rounded rectangle
 * over the line's full height and draws the text inset by the padding.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text inside a rounded outline in the text's colour, with the given corner radius and
 * horizontal padding (pixels).
 */
public class RoundedSpan extends ReplacementSpan {
    private final float cornerRadius;
    private final float padding;

    public RoundedSpan(float cornerRadius, float padding) {
        this.cornerRadius = cornerRadius;
        this.padding = padding;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Text measuring 40 px with padding 6 reserves 52 px, the same width draw outlines.
        return Math.round(paint.measureText(text, start, end) + 2 * padding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        final Paint.Style style = paint.getStyle();
        // The paint also draws the text, so its style is restored before drawText; left as stroke,
        // the glyphs would come out hollow.
        paint.setStyle(Paint.Style.STROKE);
        final float width = paint.measureText(text, start, end) + 2 * padding;
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), cornerRadius, cornerRadius, paint);
        paint.setStyle(style);
        canvas.drawText(text, start, end, x + padding, y, paint);
    }
}
