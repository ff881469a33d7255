/*
 * Keeps one SessionController per image id for a single session type, created lazily by
 * getController and shared by save, saveWithListener and the state lookups. The lookups never
 * create a controller, so an image that was never saved reports no state. clear releases every
 * controller and empties the map, and the next save for an image then starts a fresh controller.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status;

import android.os.AsyncTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.TaskListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.FineTuneToolBar;

/**
 * A history kept apart from the images' global ones, such as the fine-tune steps: one session of
 * each image, in the type's own dump folder.
 */
public class SessionManagerLocal {
    public enum LocalSessionType {
        /**
         * The string is the suffix handed to each SessionController this manager creates.
         */
        FINE_TUNE("_fine_tune");

        final String name;

        LocalSessionType(String name) {
            this.name = name;
        }
    }

    private final LocalSessionType type;
    private final Map<Long, SessionController> controllers = new ConcurrentHashMap<>();

    public SessionManagerLocal(LocalSessionType type) {
        this.type = type;
    }

    /**
     * Synchronized so that two first calls for one id build a single controller; otherwise the
     * later put could replace a controller the earlier caller had already saved into.
     */
    public synchronized SessionController getController(long imageId) {
        SessionController controller = controllers.get(imageId);
        if (controller == null) {
            controller = new SessionController(imageId, type.name);
            controllers.put(imageId, controller);
        }
        return controller;
    }

    public boolean hasState(long imageId) {
        return controllers.containsKey(imageId) && getStateInfo(imageId) != null;
    }

    public ImageStateInfo getStateInfo(long imageId) {
        final SessionController controller = controllers.get(imageId);
        return controller != null ? controller.getStateInfo() : null;
    }

    public void save(ImageStateInfo info, ViewBuffer viewBuffer, FineTuneToolBar.FineTuneTabType tabType) {
        getController(info.imageId).save(info, viewBuffer, tabType);
    }

    /** Saves in the background and tells the listener how it ended. */
    public void saveWithListener(ImageStateInfo info, ViewBuffer viewBuffer, FineTuneToolBar.FineTuneTabType tabType,
            TaskListener listener) {
        // SERIAL_EXECUTOR runs these tasks one at a time in submission order, so background saves
        // of all images keep their order.
        new SessionStateLoadTask(getController(info.imageId), info, viewBuffer, tabType, listener)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /** Drops every image's session and its dump files. */
    public synchronized void clear() {
        for (SessionController controller : controllers.values()) {
            controller.release();
        }
        controllers.clear();
    }
}
