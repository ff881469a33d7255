package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.view.View;

import com.pf.ymk.model.BeautyMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The "more" button of a feature panel (R.id.moreButtonView, found in the view handed in or being
 * that view) that opens the extra-download store of the panel's feature (beautyMode).
 */
public class ModeToolbar {
    private final View button;

    public ModeToolbar(View root, BeautyMode beautyMode) {
        this.button = root.findViewById(R.id.moreButtonView);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setVisibility(int visibility) {
        button.setVisibility(visibility);
    }
}
