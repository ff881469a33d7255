package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.wigpreviewview;

import android.graphics.Bitmap;
import android.view.View;

/**
 * The wig preview of the edit screen (one at a time): the panel's WigView, whether it takes
 * touches, and the hint (the preview itself) shown on the first preview.
 */
public final class WigPreviewController {

    private static final WigPreviewController INSTANCE = new WigPreviewController();

    private WigView wigView;

    private WigPreviewController() {
    }

    public static WigPreviewController getInstance() {
        return INSTANCE;
    }

    public void setWigView(WigView view) {
        wigView = view;
    }

    /** The preview takes touches only while enabled. */
    public void setEnabled(boolean enabled) {
        if (wigView != null) {
            wigView.setEnabled(enabled);
        }
    }

    /**
     * The image the wig is rendered into for the preview: the stand-in engine renders the wig into
     * the photo itself, so there is none (null).
     */
    public Bitmap getRenderTarget() {
        return null;
    }

    /** Clears the preview: no wig of its own is shown. */
    public void resetView() {
        if (wigView != null) {
            wigView.setImageDrawable(null);
        }
    }

    /** Redraws the preview. */
    public void refresh() {
        if (wigView != null) {
            wigView.invalidate();
        }
    }

    /** The hint that the wig can be moved: the preview shows on the first preview. */
    public void showFirstHint() {
        if (wigView != null) {
            wigView.setVisibility(View.VISIBLE);
        }
    }

    public void hideHint() {
        if (wigView != null) {
            wigView.setVisibility(View.INVISIBLE);
        }
    }
}
