package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.view.View;
import android.view.Window;

import widget.dialogs.PouDialog;

/**
 * A busy session that also controls an overlay window.
 */
public interface WindowOverlay extends BusySession {
    /**
     * Accepts every call and ignores it, so callers can skip null checks.
     */
    WindowOverlay NO_OP = new WindowOverlay() {
        public void setFlags(int flags) {
        }

        public void attach(View view) {
        }

        public void setWindowCallback(Window.Callback callback) {
        }

        public void setViews(Iterable<View> views) {
        }

        public void setDialog(PouDialog dialog) {
        }

        public void setVisible(boolean visible) {
        }

        public void setCancelable(boolean cancelable) {
        }

        public void close() {
        }
    };

    void setFlags(int flags);

    void attach(View view);

    void setWindowCallback(Window.Callback callback);

    void setViews(Iterable<View> views);

    void setDialog(PouDialog dialog);

    void setVisible(boolean visible);

    void setCancelable(boolean cancelable);
}
