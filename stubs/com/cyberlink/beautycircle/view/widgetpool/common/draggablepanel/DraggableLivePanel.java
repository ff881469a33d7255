// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel
// .DraggableLivePanel: the panel that holds a live stream and can shrink into a floating window
// that is moved about.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DraggableLivePanel extends FrameLayout {

    public interface AnimationCompleteCallback {
        void onAnimationComplete();
    }

    /** Size of the floating window against the full panel. */
    private static final float FLOATING_SCALE = 0.4f;

    private GestureDetector gestureDetector;
    private AnimationCompleteCallback animationCompleteCallback;

    public DraggableLivePanel(Context context) {
        super(context);
    }

    public DraggableLivePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.onInterceptTouchEvent(event);
    }

    public float getXScaleRatio() {
        return FLOATING_SCALE;
    }

    public float getYScaleRatio() {
        return FLOATING_SCALE;
    }

    /** Moves the panel's top left corner to the point. */
    public void moveTo(int x, int y) {
        setTranslationX(x);
        setTranslationY(y);
    }

    public void setAnimationCompleteCallback(AnimationCompleteCallback callback) {
        animationCompleteCallback = callback;
    }

    /** Shrinks the panel into its floating window, then tells the callback. */
    public void playAnimation() {
        setPivotX(0);
        setPivotY(0);
        animate().scaleX(FLOATING_SCALE).scaleY(FLOATING_SCALE).withEndAction(() -> {
            if (animationCompleteCallback != null) {
                animationCompleteCallback.onAnimationComplete();
            }
        }).start();
    }
}
