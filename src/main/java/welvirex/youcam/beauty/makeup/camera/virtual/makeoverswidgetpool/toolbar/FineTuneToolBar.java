package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

/**
 * The fine-tune toolbar. Its tab types name which fine-tune edit a history step belongs to.
 */
public class FineTuneToolBar {
    public enum FineTuneTabType {
        NONE
    }
}
