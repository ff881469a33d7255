package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.pip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.beautycircle.controller.activity.BaseWebShopActivity;
import com.pf.cameraview.utils.CameraUtils;
import com.pf.common.utility.StringUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * Opens, closes and drags the picture-in-picture camera panel of a web shop screen. The panel is
 * the one in the screen's layout, so every control made for the screen works on the same view.
 */
public class CameraPanelUIControl {

    /**
     * Puts the panel into its open or closed state: shown with the camera running, or hidden with
     * the camera stopped. The listener hears when the panel goes into or out of live mode.
     */
    public final class CameraPanelTransition {
        private boolean animated = true;
        private boolean live;

        public CameraPanelTransition setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        CameraPanelTransition setOpen(boolean open) {
            panel.open = open;
            return this;
        }

        public void apply() {
            boolean open = panel.open;
            panel.setVisibility(open ? View.VISIBLE : View.GONE);
            if (open && animated) {
                panel.setAlpha(0f);
                panel.animate().alpha(1f).setDuration(200L);
            }
            if (open && !panel.getCamera().isStarted()) {
                panel.getCamera().start(CameraUtils.getCameraConfig(activity));
            } else if (!open && panel.getCamera().isStarted()) {
                panel.getCamera().stop();
            }
            if (open != live) {
                live = open;
                listener.setLiveMode(open);
            }
        }

        public interface Listener {
            /** The panel went into (true) or out of live mode. */
            void setLiveMode(boolean enter);
        }
    }

    private final Activity activity;
    private final CameraPanelTransition.Listener listener;
    private final CameraPanel panel;
    private final CameraPanelTransition transition = new CameraPanelTransition();
    private CameraPanelCallback callback;
    private float lastX;
    private float lastY;

    /** True for the app's camera panel link, e.g. ymk://camerapanel. */
    public static boolean isCameraPanelUri(Uri uri) {
        return StringUtils.isEqual(Globals.getInstance().getString(R.string.appscheme), uri.getScheme())
                && StringUtils.isEqual(Globals.getInstance().getString(R.string.host_camera_panel), uri.getHost());
    }

    @SuppressLint("ClickableViewAccessibility")
    public <A extends BaseWebShopActivity & CameraPanelTransition.Listener> CameraPanelUIControl(A activity, final GestureDetector gestureDetector) {
        this.activity = activity;
        this.listener = activity;
        this.panel = activity.findViewById(R.id.pip_camera_panel);
        activity.setCameraPanelLinkHandler(this::openForLink);
        panel.findViewById(R.id.pip_camera_close).setOnClickListener(v -> transition.setOpen(false).setAnimated(true).apply());
        panel.getDraggedView().setOnTouchListener((view, event) -> {
            gestureDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
            }
            lastX = event.getRawX();
            lastY = event.getRawY();
            return true;
        });
    }

    private boolean openForLink(Uri uri) {
        if (!callback.isCameraPanelUri(uri)) {
            return false;
        }
        transition.setOpen(true).setAnimated(true).apply();
        return true;
    }

    public void setCallback(CameraPanelCallback callback) {
        this.callback = callback;
    }

    public CameraPanel getPanel() {
        return panel;
    }

    public CameraPanelTransition getTransition() {
        return transition;
    }

    /** The screen is leaving the foreground: the camera stops; the next apply starts it again. */
    public void pause() {
        panel.getCamera().stop();
    }
}
