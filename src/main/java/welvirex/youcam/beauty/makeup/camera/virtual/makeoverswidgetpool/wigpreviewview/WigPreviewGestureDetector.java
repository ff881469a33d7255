package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.wigpreviewview;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * Tells its listener of a swipe to the left (a finger moved leftwards farther than it moved up or
 * down, and at least 48 dp): the gesture that goes on past a preview's last page.
 */
public class WigPreviewGestureDetector {

    /** Told of each swipe to the left, with the event that ended it. */
    public interface WigPreviewGestureListener {
        void onGesture(MotionEvent e);
    }

    private final float minDistance;
    private WigPreviewGestureListener listener;
    private float downX;
    private float downY;

    public WigPreviewGestureDetector(Resources resources) {
        minDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, resources.getDisplayMetrics());
    }

    public void setListener(WigPreviewGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                final float dx = downX - event.getX();
                if (dx >= minDistance && dx > Math.abs(event.getY() - downY) && listener != null) {
                    listener.onGesture(event);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
