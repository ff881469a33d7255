// Stand-in for the maker's com.pf.common.utility.WindowUtils: sets a window's status bar colour from a resource.
package com.pf.common.utility;

import android.view.Window;

public final class WindowUtils {
    private WindowUtils() {
    }

    public static void setStatusBarColor(Window window, int colorResId) {
        if (window != null) {
            window.setStatusBarColor(window.getContext().getResources().getColor(colorResId, null));
        }
    }
}
