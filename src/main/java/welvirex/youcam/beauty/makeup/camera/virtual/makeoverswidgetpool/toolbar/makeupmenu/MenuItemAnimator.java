package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu;

import android.view.animation.Interpolator;

import eu.davidea.flexibleadapter.common.FlexibleItemAnimator;

/** The menu's item animator (sub items fade in and out as a group expands), with the given interpolator. */
public class MenuItemAnimator extends FlexibleItemAnimator {

    public MenuItemAnimator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }
}
