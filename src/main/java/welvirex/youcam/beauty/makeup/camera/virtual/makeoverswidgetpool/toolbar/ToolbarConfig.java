package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

/** The edit screen's toolbar settings. */
public final class ToolbarConfig {

    private ToolbarConfig() {
    }

    /** Which buttons of a panel's title bar show. */
    public static final class Flags {
        public boolean showBack;
        public boolean showTitle;
        public boolean showApply;
        public boolean showCancel;
    }
}
