// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common
// .BiDirectionSwipeRefreshLayout: the support library's pull-to-refresh layout.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class BiDirectionSwipeRefreshLayout extends SwipeRefreshLayout {

    public BiDirectionSwipeRefreshLayout(Context context) {
        super(context);
    }

    public BiDirectionSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
