/*
 * Keeps one colour and draws it as a centred disc. A touch at any point sets the colour from that
 * point's place around the centre and calls the listener, and setColor also calls it, marked as
 * not from the user. Each touch event both recolours and reports, so a drag reports many times
 * before its final report.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the angle of a touch from the centre picks the hue, its distance the saturation
 * (full value). Drawn as a disc in the current colour.
 */
public class ColorWheelView extends View {

    public interface OnColorChangeListener {
        void onColorChanged(int color, boolean fromUser, boolean end);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangeListener listener;
    /**
     * White until setColor or a touch changes it.
     */
    private int color = Color.WHITE;

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
        if (listener != null) {
            // A set from code reports fromUser false and end true in one call.
            listener.onColorChanged(color, false, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(color);
        // The radius is half the shorter side, so the disc fits the view.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // At least 1, so a zero-size view does not divide by zero.
        float radius = Math.max(1, Math.min(getWidth(), getHeight()) / 2f);
        // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps it to 0 to
        // 360. Example: a touch straight above the centre gives -90, so the hue is 270. Screen y
        // grows downward, so the hue rises clockwise.
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        // A touch half way to the edge gives 0.5; touches outside the disc are capped at 1.
        float saturation = (float) Math.min(1, Math.hypot(dx, dy) / radius);
        color = Color.HSVToColor(new float[] { hue, saturation, 1 });
        invalidate();
        // Only ACTION_UP reports end true; down, move and cancel events report false.
        boolean end = event.getActionMasked() == MotionEvent.ACTION_UP;
        if (listener != null) {
            listener.onColorChanged(color, true, end);
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
