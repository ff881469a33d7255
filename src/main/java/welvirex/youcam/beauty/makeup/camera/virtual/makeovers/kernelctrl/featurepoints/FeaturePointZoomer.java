/*
 * Zooms a pan-zoom viewer onto a face region for a chosen feature point. computeFocus picks a
 * rect: the viewer's stored rect for that point, else the selected face's rect, else a unit rect.
 * It derives a scale that makes the rect's width match a target size, caps it at the viewer's max
 * scale, starts the animation, and returns the centre and scale as a FocusTarget. zoomToFocus
 * replays such a target later with the same animation settings.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.featurepoints;

import android.graphics.PointF;
import android.graphics.RectF;

import com.google.common.base.Preconditions;
import com.pf.ymk.engine.EngineItem;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.PanZoomViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ZoomRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.face.FaceDataUnit;

public class FeaturePointZoomer {
    /**
     * Shared by both zoom paths, so a replayed focus animates at the same speed as the first one.
     */
    private static final int ANIM_DURATION_MS = 300;

    /**
     * Immutable pair of the focus centre and the already-capped scale, as returned by computeFocus
     * and consumed by zoomToFocus.
     */
    public static final class FocusTarget {
        public final PointF center;
        public final float  scale;

        public FocusTarget(PointF center, float scale) {
            this.center = center;
            this.scale = scale;
        }
    }

    public static FocusTarget computeFocus(PanZoomViewer viewer, FeaturePointsDef.FeatureSets categoryId, FeaturePointsDef.FeaturePoints pointId) {
        // The focus is reset before the info is read, and getInfo must not return null here or
        // checkNotNull throws NullPointerException.
        viewer.resetFocus();
        ImageViewer.ViewerInfo information = Preconditions.checkNotNull(viewer.getInfo());

        RectF focusEngineRect = null;

        if (information.featureRects != null)
            focusEngineRect = information.featureRects.get(pointId);

        // With no stored rect for this point, the unit rect is kept only when the viewer has no
        // face index map.
        if (focusEngineRect == null) {
            focusEngineRect = new RectF(0, 0, 1.0f, 1.0f);

            if (information.getFaceIndexMap() != null) {
                List<Integer> indexUsed = new ArrayList<>();
                // Maps the selected face to the engine's index, so exactly one face item is
                // requested and the first result is used.
                indexUsed.add(information.getFaceIndexMap().get(FaceDataUnit.getSelectedFaceIndex()));
                EngineItem engineItem = VenusHelper.getFaceItems(information.imageId, information.imageType, indexUsed, information.faceData).get(0);
                focusEngineRect = new RectF(engineItem.getFaceRect().getLeft(),
                                            engineItem.getFaceRect().getTop(),
                                            engineItem.getFaceRect().getRight(),
                                            engineItem.getFaceRect().getBottom());
                // extend the rect down to the chin when it lies outside
                if (!focusEngineRect.contains(engineItem.getFeaturePoints().getChin().getPoint().getX(), engineItem.getFeaturePoints().getChin().getPoint().getY()))
                    focusEngineRect.bottom = engineItem.getFeaturePoints().getChin().getPoint().getY();
            }
        }

        // The target width is four fifths of the viewer width, e.g. 800 for a 1000-wide viewer.
        // Eye-related sets lower it to a third (333.3) and the mouth set to a half (500), which
        // gives those sets a smaller scale.
        float maxWidth = viewer.getWidth() * 4 / 5f;
        float maxHeight = maxWidth;

        if (categoryId == FeaturePointsDef.FeatureSets.EYE_SET
                || categoryId == FeaturePointsDef.FeatureSets.EYEBROW_SET
                || categoryId == FeaturePointsDef.FeatureSets.EYE_FEATURE_SET) {
            maxHeight = viewer.getWidth() / 3.0f;
        }
        if (categoryId == FeaturePointsDef.FeatureSets.MOUTH_SET) {
            maxHeight = viewer.getWidth() / 2.0f;
        }

        // Example: a 200-wide rect in a 1000-wide viewer gives 800 / 200 = 4 by default and 500 /
        // 200 = 2.5 for the mouth; the result is then held at or under transform.maxScale.
        float targetScale = Math.min(fitScale(viewer, focusEngineRect, maxHeight), information.transform.maxScale);
        animateTo(viewer, information, focusEngineRect, targetScale);

        // The zoom's target (the rect's centre and the capped scale), not the matrix, which the
        // animation has only just started to move.
        return new FocusTarget(new PointF(focusEngineRect.centerX(), focusEngineRect.centerY()), targetScale);
    }

    public static void zoomToFocus(PanZoomViewer viewer, FocusTarget target) {
        viewer.startZoom(new ZoomRequest.Builder().setMode(ZoomRequest.DEFAULT_MODE)
                                              .setFocus(target.center)
                                              .setStartScale(-1.0f)
                                              .setTargetScale(target.scale)
                                              .setAnimate(true)
                                              .setLimitBounds(true)
                                              .setDuration(ANIM_DURATION_MS)
                                              .build(), null);
    }

    /**
     * The scale argument is the already-capped target, not a limit, and the focus is the rect's
     * centre, the same point computeFocus returns.
     */
    private static void animateTo(PanZoomViewer viewer, ImageViewer.ViewerInfo information, RectF rect, float maxScale) {
        float centerX    = rect.left + rect.width() / 2;
        float centerY    = rect.top + rect.height() / 2;
        viewer.startZoom(new ZoomRequest.Builder().setMode(ZoomRequest.DEFAULT_MODE)
                                              .setFocus(new PointF(centerX, centerY))
                                              .setStartScale(-1.0f)
                                              .setTargetScale(maxScale)
                                              .setAnimate(true)
                                              .setLimitBounds(true)
                                              .setDuration(ANIM_DURATION_MS)
                                              .build(), null);
    }

    /**
     * Divides by the rect's width, not its height; with a positive target, a zero-width rect gives
     * positive infinity, which the min in computeFocus turns into maxScale.
     */
    private static float fitScale(PanZoomViewer viewer, RectF rect, float maxHeight) {
        return maxHeight / rect.width();
    }

}
