package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.NativeState;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.EngineItem;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core.BaseVenus;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core.VenusModel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;

/**
 * The app's side of the makeup engine: face results and engine states, copied so that no two
 * holders share one.
 */
public final class VenusHelper {
    private static final VenusHelper INSTANCE = new VenusHelper();

    private VenusHelper() {
    }

    public static VenusHelper getInstance() {
        return INSTANCE;
    }

    /** Hears the faces found on an image, or that none could be looked for. */
    public interface FaceDetectionCallback {
        void onComplete(List<EngineItem> engineItems);

        void onFailure();
    }

    /** The engine the edits and detections run on. */
    public static BaseVenus getEngine() {
        return VenusModel.getVenusModel();
    }

    /** Looks for the faces on the buffer off the main thread; the callback hears on the main thread. */
    public void detectFaces(final ViewBuffer buffer, final UIImageOrientation orientation,
            final FaceDetectionCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            List<EngineItem> faces = null;
            try {
                faces = getEngine().detectFaces(buffer, orientation);
            } catch (Throwable t) {
                Log.error("VenusHelper", "detectFaces failed", t);
            }
            final List<EngineItem> result = faces;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    callback.onComplete(result);
                } else {
                    callback.onFailure();
                }
            });
        });
    }

    /** The image's faces at the indices, from the faces found on it (imageType: the viewer's image kind). */
    public static List<EngineItem> getFaceItems(long imageId, int imageType, List<Integer> indices, List<EngineItem> faces) {
        final List<EngineItem> items = new ArrayList<>();
        for (Integer index : indices) {
            items.add(index != null && index >= 0 && index < faces.size() ? faces.get(index) : null);
        }
        return items;
    }

    public static NativeState copyNativeState(NativeState state) {
        return state != null ? new NativeState(state) : null;
    }

    public static List<EngineItem> copyEngineItems(List<EngineItem> items) {
        final List<EngineItem> copies = new ArrayList<>();
        if (items != null) {
            for (EngineItem item : items) {
                copies.add(item != null ? new EngineItem(item.getFaceData(), item.getNativeStates()) : null);
            }
        }
        return copies;
    }

    /** The index of the largest face, the one edits go to first; -1 for no face. */
    public static int findMainFaceIndex(List<EngineItem> items) {
        int mainIndex = -1;
        long mainArea = -1;
        for (int i = 0; i < items.size(); i++) {
            final FaceRect rect = items.get(i) != null ? items.get(i).getFaceRect() : null;
            if (rect == null) {
                continue;
            }
            final long area = (long) (rect.getRight() - rect.getLeft()) * (rect.getBottom() - rect.getTop());
            if (area > mainArea) {
                mainArea = area;
                mainIndex = i;
            }
        }
        return mainIndex;
    }
}
