package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pf.ymk.engine.EngineItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.featurepoints.FeaturePointsDef;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;

/**
 * Shows the edited photo (the view engine's buffer of the viewer's image) through a transform,
 * with the detected faces marked on it.
 */
public class ImageViewer extends View {

    /** How the photo is fitted into the view. */
    public enum FitOption {
        /** The whole photo inside the view. */
        FIT_INSIDE,
        /** The photo fills the view; its edges may lie outside. */
        TOUCH_FROM_OUTSIDE
    }

    public static class Options {
        public FitOption fitOption = FitOption.FIT_INSIDE;
    }

    /** The viewer's transform: image pixels to view pixels, and how far it may zoom. */
    public static final class Transform {
        public final Matrix matrix = new Matrix();
        public float maxScale = 4.0f;
    }

    /** What the viewer shows: the image, its faces and feature rects, and the transform. */
    public static class ViewerInfo {
        public long imageId = -1L;
        public int imageType;
        public List<EngineItem> faceData = Collections.emptyList();
        public Map<FeaturePointsDef.FeaturePoints, RectF> featureRects =
                new EnumMap<>(FeaturePointsDef.FeaturePoints.class);
        public final Transform transform = new Transform();
        private Map<Integer, Integer> faceIndexMap;

        public Map<Integer, Integer> getFaceIndexMap() {
            return faceIndexMap;
        }

        public void setFaceIndexMap(Map<Integer, Integer> faceIndexMap) {
            this.faceIndexMap = faceIndexMap;
        }
    }

    /** The detected faces drawn over the photo, one of them selected. */
    public final class FaceOverlay {
        private List<EngineItem> faces = Collections.emptyList();
        private int selectedIndex = -1;

        public void setFaces(List<EngineItem> faces) {
            this.faces = new ArrayList<>(faces);
            invalidate();
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
            invalidate();
        }

        public List<EngineItem> getFaces() {
            return faces;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }
    }

    public final FaceOverlay faceOverlay = new FaceOverlay();
    protected final ViewerInfo info = new ViewerInfo();
    protected Options options = new Options();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix drawMatrix = new Matrix();
    private ViewBuffer comparedBuffer;
    private boolean interactive = true;
    private ImageLoader.BufferName bufferName = ImageLoader.BufferName.curView;

    public ImageViewer(Context context) {
        super(context);
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewerInfo getInfo() {
        return info;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    /** Whether touches pan and zoom the photo. */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setBuffer(ImageLoader.BufferName bufferName) {
        this.bufferName = bufferName;
        invalidate();
    }

    public void reloadBuffer(ImageLoader.BufferName bufferName, ImageLoader.ReloadParams params) {
        if (params.forceReload || this.bufferName != bufferName) {
            setBuffer(bufferName);
        }
    }

    /** Shows the image (the view engine's buffer of it) from now on. */
    public void setImage(long imageId) {
        info.imageId = imageId;
        invalidate();
    }

    /**
     * While a comparison is held the viewer shows the buffer (locked by the caller, unlocked here when
     * the comparison ends, with null) in place of its image's.
     */
    public void setComparedBuffer(ViewBuffer buffer) {
        if (comparedBuffer != null) {
            comparedBuffer.unlock();
        }
        comparedBuffer = buffer;
        invalidate();
    }

    /** What the viewer draws: the compared buffer, else the view engine's buffer of its image; null before an image is set. */
    public ViewBuffer getShownBuffer() {
        if (comparedBuffer != null) {
            return comparedBuffer;
        }
        return ViewEngine.getInstance().getCachedBuffer(info.imageId);
    }

    /** Draws the photo fitted into the view (the fit option), then through the transform (pan and zoom). */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ViewBuffer buffer = getShownBuffer();
        Bitmap bitmap = buffer == null ? null : buffer.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            float scaleX = (float) getWidth() / bitmap.getWidth();
            float scaleY = (float) getHeight() / bitmap.getHeight();
            float scale = options.fitOption == FitOption.FIT_INSIDE ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
            drawMatrix.setScale(scale, scale);
            drawMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
            drawMatrix.postConcat(info.transform.matrix);
            canvas.drawBitmap(bitmap, drawMatrix, paint);
        }
    }
}
