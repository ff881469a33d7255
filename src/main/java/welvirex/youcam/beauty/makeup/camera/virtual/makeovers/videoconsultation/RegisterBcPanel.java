package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.app.Activity;
import android.view.View;

/**
 * The call history's panel that asks a guest, after a call, to register so the call and its saved
 * looks are kept; the screen hides it once the guest has signed in.
 */
class RegisterBcPanel {
    private final View panel;

    RegisterBcPanel(Activity activity, View panel) {
        this.panel = panel;
    }

    void setVisible(boolean visible) {
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
