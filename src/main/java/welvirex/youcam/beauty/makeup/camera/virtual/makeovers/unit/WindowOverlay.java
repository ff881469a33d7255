package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.view.View;
import android.view.Window;

import java.util.Collections;

import widget.dialogs.OnBackPressedListener;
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

        public void setTouchThroughViews(Iterable<View> views) {
        }

        public void setBackPressListener(OnBackPressedListener listener) {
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

    /** Touches on these views reach the screen under the overlay. */
    void setTouchThroughViews(Iterable<View> views);

    /**
     * Runs on the back key while the overlay shows; returning false lets the overlay's own back
     * handling (cancel when cancelable) follow.
     */
    void setBackPressListener(OnBackPressedListener listener);

    /** The view (such as the screen's back button) that stays usable through the overlay. */
    default void setAnchorView(View view) {
        setTouchThroughViews(Collections.singletonList(view));
    }
}
