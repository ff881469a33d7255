package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

/**
 * Visibility and close notifications for a shown component.
 */
public interface Callback {
    void onShow();

    void onHide();

    void onClose();

    /** Back was pressed on the component. */
    void onBack();

    /** The component's free-trial button was pressed. */
    void onStartTrial();
}
