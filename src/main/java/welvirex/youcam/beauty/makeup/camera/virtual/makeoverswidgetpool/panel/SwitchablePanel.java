package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel;

/** A feature panel that may hold back a switch to another panel (while it is still busy). */
public interface SwitchablePanel extends FeaturePanel {
    boolean canSwitch();
}
