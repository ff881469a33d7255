// Stand-in for the maker's com.pf.common.utility.VideoScaleTypeUtils: scales a TextureView's content so a video of
// the given size keeps its aspect ratio inside the view (FIT_CENTER) or fills it (CENTER_CROP).
package com.pf.common.utility;

import android.graphics.Matrix;
import android.view.TextureView;

public final class VideoScaleTypeUtils {
    public enum ScaleType {
        FIT_CENTER,
        CENTER_CROP
    }

    private VideoScaleTypeUtils() {
    }

    public static void applyScaleType(TextureView view, int videoWidth, int videoHeight, ScaleType scaleType) {
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // The texture is first stretched to the view; undo that, then scale uniformly.
        float fitX = viewWidth / videoWidth;
        float fitY = viewHeight / videoHeight;
        float scale = scaleType == ScaleType.FIT_CENTER ? Math.min(fitX, fitY) : Math.max(fitX, fitY);
        Matrix matrix = new Matrix();
        matrix.setScale(scale / fitX, scale / fitY, viewWidth / 2f, viewHeight / 2f);
        view.setTransform(matrix);
    }
}
