/*
 * Callback contract for a dialog to report showing, messages, hiding and cancellation.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.dialogs;

public interface DialogListener {
    void onShow();

    void onMessage(String message);

    void onHide();

    void onCancel();
}
