// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.ObservableRelativeLayout:
// a RelativeLayout that tells a listener when its pressed state changes.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ObservableRelativeLayout extends RelativeLayout {

    public interface OnPressStateChangeListener {
        void onPressStateChanged(ObservableRelativeLayout view, boolean pressed);
    }

    private OnPressStateChangeListener listener;

    public ObservableRelativeLayout(Context context) {
        super(context);
    }

    public ObservableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPressStateChangeListener(OnPressStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (listener != null) {
            listener.onPressStateChanged(this, pressed);
        }
    }
}
