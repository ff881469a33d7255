package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

/**
 * Visibility and close notifications for a shown component.
 */
public interface Callback {
    void onShow();

    void onHide();

    void onClose();
}
