// Stand-in for the maker's com.cyberlink.beautycircle.view.LauncherCameraView: the frame of a
// picture-in-picture camera, which hands touches on it to a reference view.
package com.cyberlink.beautycircle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class LauncherCameraView extends FrameLayout {

    private View touchReference;
    private View[] referenceViews = new View[0];

    public LauncherCameraView(Context context) {
        super(context);
    }

    public LauncherCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view that gets the touches made on this frame. */
    public void setTouchReferenceView(View view) {
        touchReference = view;
    }

    /** The camera frame and the panels laid out against it. */
    public void setReferenceViews(View... views) {
        referenceViews = views;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchReference != null ? touchReference.dispatchTouchEvent(event) : super.onTouchEvent(event);
    }
}
