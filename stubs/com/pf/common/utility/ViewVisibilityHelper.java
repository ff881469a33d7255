// Stand-in for the maker's com.pf.common.utility.ViewVisibilityHelper: hides a camera screen's top and bottom
// panels and the views with the given ids (looked up under the root) once the screen is set up, for a screen
// whose own views (a web page, a look list) stand over the camera.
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
            hide(panel);
        }
        for (int id : ids) {
            hide(root == null ? null : root.findViewById(id));
        }
    }

    private static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
