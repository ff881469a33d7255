package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;

/**
 * Hands the image state changes of the status manager (apply, undo, redo, face change) on to the
 * editors that observe them, while it is registered with the status manager.
 */
public final class ImageStateDispatcher implements StatusManager.StateChangedObserver {
    private final List<EditorListener> observers = new CopyOnWriteArrayList<>();

    public interface EditorListener {
        void onImageStateChanged(ImageStateChangedEvent event);
    }

    /** The first observer registers the dispatcher with the status manager. */
    public void addObserver(EditorListener observer) {
        if (observers.isEmpty()) {
            StatusManager.getInstance().addStateChangedObserver(this);
        }
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /** The last observer gone, the dispatcher leaves the status manager. */
    public void removeObserver(EditorListener observer) {
        if (observers.remove(observer) && observers.isEmpty()) {
            StatusManager.getInstance().removeStateChangedObserver(this);
        }
    }

    @Override
    public void onStateChanged(ImageStateChangedEvent event) {
        for (EditorListener observer : observers) {
            observer.onImageStateChanged(event);
        }
    }
}
