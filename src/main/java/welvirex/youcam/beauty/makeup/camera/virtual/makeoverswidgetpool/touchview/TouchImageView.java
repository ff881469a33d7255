/*
 * An ImageView zoomed with two fingers and panned with one while zoomed. All touches, from the
 * view itself or from another view, go through dispatchTouch: the scale detector grows the zoom
 * matrix about the pinch focus, and single-finger moves translate it. The current total scale is
 * kept in scale, clamped between 1 and MAX_SCALE. applyZoom then fits the drawable inside the view
 * and applies the zoom matrix on top, in view coordinates.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that the user zooms with two fingers and pans with one while zoomed. Touches can be
 * handed in from another view (dispatchTouch), so two images move together.
 */
public class TouchImageView extends ImageView {
    /**
     * Upper bound on the total zoom; the lower bound of 1 is the fitted image.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is the ratio that takes scale to the clamped product, so scale stays
                // in 1..4. Example: scale 3 and a detector factor of 2 gives min(4, 6) = 4, so the
                // factor is 4/3 and scale ends at 4; at scale 1 a factor of 0.8 clamps to 1,
                // leaving the matrix unchanged.
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Back at fitted size the matrix is cleared, which also drops any pan so the image
                // returns to its fitted place.
                if (scale == 1f) {
                    zoom.reset();
                }
                applyZoom();
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dispatchTouch(event, true);
        // Claims every touch so the view keeps receiving the rest of the gesture.
        return true;
    }

    /** Zooms and pans by the touch; a touch mirrored from another view (fromUser false) acts the same. */
    public void dispatchTouch(MotionEvent event, boolean fromUser) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // When one of two fingers lifts, the other becomes the pan anchor (pointer 1 if
            // pointer 0 left, else pointer 0), so the next move does not jump by the distance
            // between fingers.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && isZoomed()) {
            zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
            applyZoom();
        }
    }

    private void applyZoom() {
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        Matrix fit = new Matrix();
        if (getDrawable() != null) {
            // The smaller ratio fits the whole drawable inside the view, anchored at the top left.
            // Example: a 1080x1920 view and a 2160x2160 drawable give min(0.5, 0.889) = 0.5.
            float fitScale = Math.min((float) getWidth() / getDrawable().getIntrinsicWidth(), (float) getHeight() / getDrawable().getIntrinsicHeight());
            fit.setScale(fitScale, fitScale);
        }
        // Zoom is applied after the fit, so its scale focus and pan are in view coordinates,
        // matching the detector's focus point.
        fit.postConcat(zoom);
        setImageMatrix(fit);
    }
}
