package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.NativeState;
import com.pf.ymk.engine.EngineItem;

import java.util.ArrayList;
import java.util.List;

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
