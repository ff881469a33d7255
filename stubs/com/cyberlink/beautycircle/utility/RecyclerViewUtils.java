// Stand-in for the maker's com.cyberlink.beautycircle.utility.RecyclerViewUtils.
package com.cyberlink.beautycircle.utility;

import android.support.v7.widget.RecyclerView;

public final class RecyclerViewUtils {

    private RecyclerViewUtils() {
    }

    /** Scrolls the list until the item at the position shows. */
    public static void scrollToPosition(RecyclerView view, int position) {
        if (view != null && position >= 0) {
            view.smoothScrollToPosition(position);
        }
    }
}
