// Stand-in for the maker's com.pf.makeupcam.camera.FocusAreaView: the focus ring over the preview.
// It shows while started.
package com.pf.makeupcam.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FocusAreaView extends View {
    public FocusAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        setVisibility(VISIBLE);
    }

    public void stop() {
        setVisibility(INVISIBLE);
    }
}
