// Stand-in for the maker's com.pf.cameraview.TextureViewCamera: the camera view drawn in a
// TextureView (see BaseCamera).
package com.pf.cameraview;

import android.content.Context;
import android.util.AttributeSet;

public class TextureViewCamera extends BaseCamera {
    public TextureViewCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraLiveViewEventsListener(LiveViewEventsListener listener) {
        this.listener = listener;
    }
}
