// Stand-in for the maker's com.pf.common.utility.ViewGroupUtils: a group of views shown, hidden or
// enabled together, made from the views or found by id; and a view overlaid above such a group.
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ViewGroupUtils implements Iterable<View> {
    public interface Callback {
        void apply(View view);
    }

    private final List<View> views;

    private ViewGroupUtils(Collection<? extends View> views) {
        this.views = new ArrayList<>();
        for (View view : views) {
            if (view != null) {
                this.views.add(view);
            }
        }
    }

    public static ViewGroupUtils of(View... views) {
        return new ViewGroupUtils(Arrays.asList(views));
    }

    public static ViewGroupUtils of(Collection<? extends View> views) {
        return new ViewGroupUtils(views);
    }

    public static ViewGroupUtils findViews(View root, int... ids) {
        List<View> found = new ArrayList<>();
        for (int id : ids) {
            found.add(root == null ? null : root.findViewById(id));
        }
        return new ViewGroupUtils(found);
    }

    /** The views with the ids under the fragment's view. */
    public static ViewGroupUtils findViews(Fragment fragment, int... ids) {
        return findViews(fragment.getView(), ids);
    }

    public static ViewGroupUtils findViews(Activity activity, int... ids) {
        return findViews(activity.getWindow().getDecorView(), ids);
    }

    /** The two views and the view with the id under the first one's root. */
    public static ViewGroupUtils create(View first, View second, int id) {
        return new ViewGroupUtils(Arrays.asList(first, second, first.getRootView().findViewById(id)));
    }

    /** The view drawn over the views with the ids in the activity: see Overlay. */
    public static Overlay overlay(Activity activity, View view, int... ids) {
        return new Overlay(view, findViews(activity, ids));
    }

    /** A view raised above a group of views (apply) and put back to its own height (restore). */
    public static final class Overlay {
        private static final Map<View, Float> RAISED = new WeakHashMap<>();
        private final View view;
        private final ViewGroupUtils under;

        Overlay(View view, ViewGroupUtils under) {
            this.view = view;
            this.under = under;
        }

        public void apply() {
            if (!RAISED.containsKey(view)) {
                RAISED.put(view, view.getTranslationZ());
            }
            float top = 0;
            for (View other : under) {
                top = Math.max(top, other.getZ());
            }
            view.setTranslationZ(top + 1 - view.getElevation());
        }

        public void restore() {
            final Float translationZ = RAISED.remove(view);
            if (translationZ != null) {
                view.setTranslationZ(translationZ);
            }
        }
    }

    public static View findView(View root, int id) {
        return root == null ? null : root.findViewById(id);
    }

    public static View findView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Override
    public Iterator<View> iterator() {
        return views.iterator();
    }

    public ViewGroupUtils setVisibility(int visibility) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
        return this;
    }

    public ViewGroupUtils show() {
        return setVisibility(View.VISIBLE);
    }

    public ViewGroupUtils hide() {
        return setVisibility(View.GONE);
    }

    /** show() or hide(). */
    public ViewGroupUtils setVisible(boolean visible) {
        return visible ? show() : hide();
    }

    public ViewGroupUtils setEnabled(boolean enabled) {
        for (View view : views) {
            view.setEnabled(enabled);
        }
        return this;
    }

    public ViewGroupUtils setClickable(boolean clickable) {
        for (View view : views) {
            view.setClickable(clickable);
        }
        return this;
    }

    public ViewGroupUtils setPressed(boolean pressed) {
        for (View view : views) {
            view.setPressed(pressed);
        }
        return this;
    }

    /** Back to shown and enabled. */
    public ViewGroupUtils reset() {
        return show().setEnabled(true);
    }

    public ViewGroupUtils apply(Callback... callbacks) {
        for (View view : views) {
            for (Callback callback : callbacks) {
                callback.apply(view);
            }
        }
        return this;
    }
}
