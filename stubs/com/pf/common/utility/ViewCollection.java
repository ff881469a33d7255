// Stand-in for the maker's com.pf.common.utility.ViewCollection: views changed together.
package com.pf.common.utility;

import android.view.View;

public final class ViewCollection {
    private final View[] views;

    private ViewCollection(View... views) {
        this.views = views;
    }

    public static ViewCollection of(View... views) {
        return new ViewCollection(views);
    }

    public void setVisibility(int visibility) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        for (View view : views) {
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }
}
