package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.EditModeState;

/** The photo viewer that pans and zooms, and switches to painting in an edit mode. */
public class PanZoomViewer extends ImageViewer {
    public static final EditModeState DEFAULT_EDIT_MODE = EditModeState.NONE;

    /** The viewer's zoom as observers hear of it. */
    public static final class PanZoomState {
        private final float scale;

        public PanZoomState(float scale) {
            this.scale = scale;
        }

        public float getScale() {
            return scale;
        }

        public boolean isZoomed() {
            return scale > 1.0f;
        }
    }

    private EditModeState editMode = DEFAULT_EDIT_MODE;
    private float scale = 1.0f;

    public PanZoomViewer(Context context) {
        super(context);
    }

    public PanZoomViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditMode(EditModeState editMode) {
        this.editMode = editMode;
    }

    public EditModeState getEditMode() {
        return editMode;
    }

    public PanZoomState getPanZoomState() {
        return new PanZoomState(scale);
    }

    public void resetPanZoom() {
        scale = 1.0f;
        info.transform.matrix.reset();
        invalidate();
    }

    /** Drops the zoom on a focus point, so the viewer's info describes the unzoomed photo. */
    public void resetFocus() {
        resetPanZoom();
    }

    /**
     * Zooms to the target scale with the focus point (in image units, 0..1 of the view) at the
     * view's centre; with limitBounds the scale stays between 1 and the transform's maxScale.
     */
    public void startZoom(ZoomRequest request, Runnable onDone) {
        float target = request.targetScale;
        if (request.limitBounds) {
            target = Math.max(1.0f, Math.min(target, info.transform.maxScale));
        }
        PointF focus = request.focus;
        scale = target;
        info.transform.matrix.setScale(target, target);
        info.transform.matrix.postTranslate(getWidth() / 2f - focus.x * getWidth() * target,
                getHeight() / 2f - focus.y * getHeight() * target);
        invalidate();
        if (onDone != null) {
            onDone.run();
        }
    }
}
