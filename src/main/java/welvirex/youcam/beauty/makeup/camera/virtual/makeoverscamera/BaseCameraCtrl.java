package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.graphics.Rect;

/**
 * Geometry shared by the camera controllers: where the preview sits in its parent, and which part
 * of a camera frame matches the shown picture.
 */
public abstract class BaseCameraCtrl {
    /**
     * The padding that centres a preview of the given height, whose short side fills the parent's
     * width, in the parent; the part that does not fit is left to the padding bottom and top.
     * The preview is at most maxHeight tall.
     */
    public static Rect getPaddingRect(int shortSide, int longSide, int parentWidth, int parentHeight, int scaledHeight, int maxHeight) {
        int height = Math.min(scaledHeight, maxHeight);
        int vertical = Math.max(0, parentHeight - height);
        return new Rect(0, vertical / 2, 0, vertical - vertical / 2);
    }

    /**
     * The centred part of a width x height camera frame whose aspect (height / width) is
     * frameAspect, where the whole frame's is previewAspect. Sides are even, as NV21 needs.
     */
    public static Rect getCroppingRect(int width, int height, float previewAspect, float frameAspect) {
        int cropWidth = width;
        int cropHeight = height;
        if (previewAspect > frameAspect) {
            cropHeight = Math.round(width * frameAspect) & ~1;
        } else {
            cropWidth = Math.round(height / frameAspect) & ~1;
        }
        int left = ((width - cropWidth) / 2) & ~1;
        int top = ((height - cropHeight) / 2) & ~1;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }
}
