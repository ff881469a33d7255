package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.wigpreviewview;

import android.graphics.Bitmap;
import android.view.View;

/**
 * The wig preview of the edit screen (one at a time): the panel's WigView, whether it takes
 * touches, the image the wig is rendered into, and the hint (the preview itself) shown on the first preview.
 */
public final class WigPreviewController {

    private static final WigPreviewController INSTANCE = new WigPreviewController();

    private WigView wigView;
    private Bitmap renderTarget;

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

    /** The image the wig is rendered into: the preview's own, made once it has a size. */
    public Bitmap getRenderTarget() {
        if (renderTarget == null && wigView != null && wigView.getWidth() > 0 && wigView.getHeight() > 0) {
            renderTarget = Bitmap.createBitmap(wigView.getWidth(), wigView.getHeight(), Bitmap.Config.ARGB_8888);
        }
        return renderTarget;
    }

    /** Clears the preview: no wig shown and no render target. */
    public void resetView() {
        renderTarget = null;
        if (wigView != null) {
            wigView.showWig(null);
        }
    }

    /** Shows the render target again, as rendered last. */
    public void refresh() {
        if (wigView != null) {
            wigView.showWig(renderTarget);
        }
    }

    /** The hint that the wig can be moved: the preview shows on the first preview. */
    public void showFirstHint() {
        refresh();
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
