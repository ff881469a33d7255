package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Which of some views are on screen inside a scrolling region, as of the last update(): a view
 * counts when it is shown and part of it lies within the region's visible bounds.
 */
public class ViewVisibilityTracker {
    private final View region;
    private final List<View> views;
    private final Set<View> visibleViews = new LinkedHashSet<>();

    public ViewVisibilityTracker(View region, View... views) {
        this.region = region;
        this.views = new ArrayList<>(Arrays.asList(views));
        update();
    }

    public void update() {
        visibleViews.clear();
        Rect regionBounds = new Rect();
        if (region == null || !region.getGlobalVisibleRect(regionBounds)) {
            return;
        }
        Rect viewBounds = new Rect();
        for (View view : views) {
            if (view != null && view.isShown() && view.getGlobalVisibleRect(viewBounds)
                    && Rect.intersects(regionBounds, viewBounds)) {
                visibleViews.add(view);
            }
        }
    }

    public boolean isVisible(View view) {
        return visibleViews.contains(view);
    }

    public Collection<View> getVisibleViews() {
        return new ArrayList<>(visibleViews);
    }

    public void release() {
        views.clear();
        visibleViews.clear();
    }
}
