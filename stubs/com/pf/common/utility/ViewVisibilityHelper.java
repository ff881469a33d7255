// Stand-in for the maker's com.pf.common.utility.ViewVisibilityHelper: shows a camera screen's top and bottom
// panels and the views with the given ids (looked up under the root) once the screen is set up.
package com.pf.common.utility;

import android.view.View;

public final class ViewVisibilityHelper {
    private final View root;
    private final View[] panels;
    private final int[] ids;

    private ViewVisibilityHelper(View root, View[] panels, int[] ids) {
        this.root = root;
        this.panels = panels;
        this.ids = ids;
    }

    public static ViewVisibilityHelper with(View root, View topPanel, View bottomPanel, int... ids) {
        return new ViewVisibilityHelper(root, new View[] {topPanel, bottomPanel}, ids);
    }

    public void execute() {
        for (View panel : panels) {
            show(panel);
        }
        for (int id : ids) {
            show(root == null ? null : root.findViewById(id));
        }
    }

    private static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
