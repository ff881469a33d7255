/*
 * Draws a two-line label, a bold primary text above a wrapped description, centred in either the
 * left or the right quarter of the canvas. Offsets and text sizes are pixel dimensions measured
 * against the full canvas, then scaled by the ratio of the drawable's bounds to the canvas size.
 * draw recomputes the ratios and text sizes only when the bounds change. The description is laid
 * out into a StaticLayout on the first draw and reused after that. Alpha and colour filter reach
 * only the primary text paint.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.ResourceUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class BrandLabelDrawable extends Drawable {
    /**
     * The two offsets are distances up from the canvas bottom, in unscaled pixels, set in the
     * static block. TOP_TEXT_OFFSET places the primary baseline, and BOTTOM_TEXT_OFFSET places the
     * description's top edge.
     */
    private static final int TOP_TEXT_OFFSET;
    private static final int BOTTOM_TEXT_OFFSET;
    private static final int primaryTextSize;
    private static final int secondaryTextSize;
    private final String text;
    private final String description;
    private final Paint paint;
    private final TextPaint textPaint;
    /**
     * When true, the label centres at three quarters of the width instead of one quarter.
     */
    private final boolean rightAligned;
    private StaticLayout descriptionLayout;
    /**
     * Bounds size seen at the last draw. Both start at 0, so the scales are first computed on a
     * draw with non-zero bounds.
     */
    private int lastWidth;
    private int lastHeight;
    private float scaleX;
    private float scaleY;

    BrandLabelDrawable(String text, String description, boolean rightAligned) {
        this.text = text;
        this.description = description;
        this.rightAligned = rightAligned;
        this.paint = new Paint();
        this.paint.setColor(Color.parseColor("#8de3ff"));
        this.paint.setAntiAlias(true);
        this.paint.setFakeBoldText(true);
        this.paint.setShadowLayer((float) ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), 0.0F, (float)ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
        this.paint.setStyle(Paint.Style.FILL);
        // Centre alignment makes the x passed to drawText the horizontal middle of the text.
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.textPaint = new TextPaint();
        // -1 as an ARGB int is opaque white.
        this.textPaint.setColor(-1);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setShadowLayer((float)ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), 0.0F, (float)ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        int refWidth = canvas.getWidth();
        int refHeight = canvas.getHeight();
        // Scaling work is skipped while the bounds size is unchanged, so the text sizes are not
        // reset on every frame.
        if (this.lastWidth != this.getBounds().width() || this.lastHeight != this.getBounds().height()) {
            this.lastWidth = this.getBounds().width();
            this.lastHeight = this.getBounds().height();
            // Example: bounds 540 wide on a 1080-wide canvas give scaleX 0.5, which halves both
            // text sizes.
            this.scaleX = (float)this.getBounds().width() / (float)refWidth;
            this.scaleY = (float)this.getBounds().height() / (float)refHeight;
            this.paint.setTextSize((float)primaryTextSize * this.scaleX);
            this.textPaint.setTextSize((float)secondaryTextSize * this.scaleX);
        }

        // Both y values measure up from the canvas bottom and are then scaled. The description's
        // top sits below the primary baseline because its offset is smaller.
        int top = Math.round(((float)refHeight - (float)TOP_TEXT_OFFSET) * this.scaleY);
        int bottom = Math.round(((float)refHeight - (float)BOTTOM_TEXT_OFFSET) * this.scaleY);
        int centerX;
        if (this.rightAligned) {
            // Rounding happens before the multiply by 3. Example: refWidth 1080 at scaleX 0.5
            // gives round(135) * 3 = 405.
            centerX = Math.round((float)refWidth / 4.0F * this.scaleX) * 3;
            canvas.drawText(this.text, (float)centerX, (float)top, this.paint);
            this.drawDescription(canvas, centerX, bottom);
        } else {
            centerX = Math.round((float)refWidth / 4.0F * this.scaleX);
            canvas.drawText(this.text, (float)centerX, (float)top, this.paint);
            this.drawDescription(canvas, centerX, bottom);
        }

    }

    /**
     * The locale comes from DateUtils2 and is read again on every call.
     */
    private static boolean isArabicOrFarsi() {
        return DateUtils2.getLocale().getLanguage().equals("ar") || DateUtils2.getLocale().getLanguage().equals("fa");
    }

    private void drawDescription(Canvas canvas, int x, int top) {
        if (this.descriptionLayout == null) {
            // Wrap width is half the canvas width minus a margin, scaled. Arabic and Farsi text is
            // centred, and other languages use normal alignment. The layout is built once, so
            // later changes to canvas size or scale do not rewrap it.
            this.descriptionLayout = new StaticLayout(this.description, this.textPaint, (int)Math.round(((double)canvas.getWidth() * 0.5D - (double)ResourceUtils.getDimensionPixelSize(R.dimen.f45dp)) * (double)this.scaleX), isArabicOrFarsi() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        }

        canvas.save();
        // Arabic and Farsi descriptions shift left by a fixed margin. The save/restore pair keeps
        // this translation from affecting later drawing on the same canvas.
        canvas.translate((float)(isArabicOrFarsi() ? x - ResourceUtils.getDimensionPixelSize(R.dimen.f15dp) : x), (float)top);
        this.descriptionLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the primary paint changes, so the description keeps its own alpha.
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Text with shadows only partly covers the bounds, so the drawable is translucent.
        return PixelFormat.TRANSLUCENT;
    }

    static {
        // These are read once when the class loads, so later resource changes do not reach them.
        TOP_TEXT_OFFSET = ResourceUtils.getDimensionPixelSize(R.dimen.t182dp);
        BOTTOM_TEXT_OFFSET = ResourceUtils.getDimensionPixelSize(R.dimen.t160dp);
        primaryTextSize = ResourceUtils.getDimensionPixelSize(R.dimen.t30dp);
        secondaryTextSize = ResourceUtils.getDimensionPixelSize(R.dimen.t13dp);
    }
}
