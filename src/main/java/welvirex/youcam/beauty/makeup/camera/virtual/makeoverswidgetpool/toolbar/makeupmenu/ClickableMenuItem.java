package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu;

/** A menu entry that does its own job when tapped (rather than expanding). */
public interface ClickableMenuItem {
    void performClick();
}
