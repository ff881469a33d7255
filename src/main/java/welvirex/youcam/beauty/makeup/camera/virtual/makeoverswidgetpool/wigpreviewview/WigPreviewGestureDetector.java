/*
 * Watches one touch at a time for a leftward swipe and calls the listener at most once per touch.
 * The down point is stored, and each move or up compares the horizontal travel with the 48 dp
 * threshold and with the vertical travel.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.wigpreviewview;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Reports a swipe to the left (a drag of more than 48 dp, mostly horizontal) to its listener, once
 * per touch.
 */
public class WigPreviewGestureDetector {

    public interface WigPreviewGestureListener {
        void onGesture(MotionEvent e);
    }

    private final float minDistance;
    private WigPreviewGestureListener listener;
    private float downX;
    private float downY;
    private boolean reported;

    public WigPreviewGestureDetector(Resources resources) {
        // 48 dp in pixels: at density 3 that is 144 px.
        minDistance = 48 * resources.getDisplayMetrics().density;
    }

    public void setListener(WigPreviewGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // A new touch clears the flag, allowing one report for this gesture.
                reported = false;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Positive when the finger moved left of where it went down.
                final float dx = downX - event.getX();
                // Example at density 3: dx 150 and a vertical drift of 40 reports; dx 150 with a
                // drift of 160 does not.
                if (!reported && dx > minDistance && dx > Math.abs(event.getY() - downY)) {
                    reported = true;
                    if (listener != null) {
                        listener.onGesture(event);
                    }
                }
                return true;
            default:
                // Cancel and extra-finger actions are not handled and are left unconsumed.
                return false;
        }
    }
}
