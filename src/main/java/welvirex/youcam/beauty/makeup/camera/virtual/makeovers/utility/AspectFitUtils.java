package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.graphics.Point;
import android.graphics.RectF;

/**
 * Fits a source area to the aspect ratio of a target (layout) area.
 */
public class AspectFitUtils
{
    /**
     * @param w
     *            Source width
     * @param h
     *            Source height
     * @param lw
     *            Target(Layout) width
     * @param lh
     *            Target(Layout) height
     */
    public static Point computeFitSize(int w, int h, int lw, int lh)
    {
        // The two ratios say how many source pixels each target pixel covers along each axis; the
        // smaller ratio sets the fit. Zero lw or lh gives infinity or NaN.
        float multW = (float) w / lw;
        float multH = (float) h / lh;

        float scaleW = 1;
        float scaleH = 1;
        // Only the axis with the larger ratio is cut back, so the result keeps the target aspect
        // inside the source. Example: 1000x500 into 100x100 gives 10 vs 5, so width scales by 0.5
        // and the size is 500x500.
        if (multW < multH)
        {
            scaleH = multW / multH;
        }
        else if (multW > multH)
        {
            scaleW = multH / multW;
        }
        return new Point(Math.round(w * scaleW), Math.round(h * scaleH));
    }

    public static RectF computeCenteredRect(int w, int h, int lw, int lh)
    {
        Point size = computeFitSize(w, h, lw, lh);
        // Offsets split the leftover space evenly on both sides; with the example above, left is
        // (1000-500)/2 = 250 and top is 0.
        float left = Math.round((w - size.x) / 2f);
        float top = Math.round((h - size.y) / 2f);
        return new RectF(left, top, size.x + left, size.y + top);
    }
}
