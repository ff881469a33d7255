package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

/**
 * The looks panel of the consultation (kiosk) mode: the live looks row, editable there, whose
 * selected look shows its how-to buttons.
 */
public class LooksPanel extends LiveMakeupPanel {
}
