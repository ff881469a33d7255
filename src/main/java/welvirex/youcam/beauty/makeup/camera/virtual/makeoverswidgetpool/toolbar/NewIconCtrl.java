/*
 * Shows or hides "new" badges on toolbar buttons from boolean preferences, and clears a badge for
 * good once its button is used. Each ButtonControl constant pairs a preference key with a button
 * view id. The constructor indexes the constants by view id and then applies every badge's
 * visibility under rootView. dismissNewIcon looks up the control by the clicked view's id, hides
 * its badge and writes false to its preference.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.util.SparseArray;
import android.view.View;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;

public class NewIconCtrl {
    private final View rootView;
    /**
     * Keyed by view id; two constants sharing an id would leave only the later one reachable from
     * dismissNewIcon.
     */
    private final SparseArray<ButtonControl> buttonControls;

    private enum ButtonControl {
        NONE {
            @Override
            protected String getPreferenceKey() {
                return "none";
            }

            @Override
            protected int getViewId() {
                return 0;
            }
        };

        protected abstract String getPreferenceKey();

        protected abstract int getViewId();

        protected void updateVisibility(View view) {
            // A missing preference reads as true, so a badge keeps showing until dismiss has
            // stored false for its key.
            boolean needDisplay = PreferenceHelper.getBoolean(getPreferenceKey(), true);
            View target = view.findViewById(getViewId());
            if (target != null) {
                // Invisible keeps the badge's layout space.
                setNewIconVisibility(target, needDisplay ? View.VISIBLE : View.INVISIBLE);
            }
        }

        protected void setNewIconVisibility(View view, int visibility) {
            view.findViewById(R.id.bottomToolBarNewIcon).findViewById(R.id.bottomToolBarNewIcon).setVisibility(visibility);
        }

        protected void dismiss(View view) {
            setNewIconVisibility(view, View.INVISIBLE);
            PreferenceHelper.putBoolean(getPreferenceKey(), false);
        }
    }

    public NewIconCtrl(View rootView) {
        this.rootView = rootView;
        this.buttonControls = new SparseArray<>();
        for (ButtonControl c : ButtonControl.values()) {
            this.buttonControls.put(c.getViewId(), c);
        }
        updateIcons();
    }

    public void updateIcons() {
        for (ButtonControl c : ButtonControl.values()) {
            c.updateVisibility(this.rootView);
        }
    }

    /**
     * A null view or a view whose id has no control is ignored.
     */
    public void dismissNewIcon(View view) {
        if (view == null) {
            return;
        }
        if (((ButtonControl) this.buttonControls.get(view.getId())) != null) {
            this.buttonControls.get(view.getId()).dismiss(view);
        }
    }
}
