/*
 * Two callbacks that UnitFactory's listeners use to start and end busy indication for a panel or
 * activity.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

public interface ActivityVisibilityListener {
    void onShow();

    void onHide();
}
