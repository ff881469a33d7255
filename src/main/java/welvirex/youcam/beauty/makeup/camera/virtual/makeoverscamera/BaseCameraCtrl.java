package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;

import com.pf.makeupcam.camera.LiveMakeupCtrl;

import java.util.function.Consumer;

import io.reactivex.subjects.Subject;

/**
 * What the camera controllers share: where the preview sits in its parent, which part of a camera
 * frame matches the shown picture, and how a camera is handed to the engine and let go.
 */
public abstract class BaseCameraCtrl {
    /**
     * Hands the open camera to the engine at its preview size and starts the preview; each frame
     * goes to the engine, then to frames.
     */
    public static void startPreview(Camera camera, int cameraId, LiveMakeupCtrl makeupCtrl, Consumer<LiveMakeupCtrl.Frame> frames) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        makeupCtrl.setCamera(camera, cameraId);
        makeupCtrl.setPreviewSize(size);
        camera.setPreviewCallback((data, c) -> {
            LiveMakeupCtrl.Frame frame = new LiveMakeupCtrl.Frame();
            frame.data = data;
            frame.width = size.width;
            frame.height = size.height;
            makeupCtrl.processFrame(frame);
            frames.accept(frame);
        });
        camera.startPreview();
        makeupCtrl.onPreviewStarted();
    }

    /** Stops the camera's preview, lets the camera go (so another screen can open it) and takes it from the engine. */
    public static void releaseCamera(Camera camera, LiveMakeupCtrl makeupCtrl) {
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        makeupCtrl.detachCamera();
    }

    /** Tells laidOut each time the camera view is laid out at a size that shows something. */
    public static void reportLayout(View cameraView, Subject<Object> laidOut) {
        cameraView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right > left && bottom > top) {
                laidOut.onNext(v);
            }
        });
    }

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
