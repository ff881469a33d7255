// Stand-in for the maker's ycl.livecore.LiveCoreSettings: the settings of the live player's status
// view.
package ycl.livecore;

public final class LiveCoreSettings {

    private static final LiveCoreSettings STATUS_CONFIG = new LiveCoreSettings();

    private LiveCoreSettings() {
    }

    public static LiveCoreSettings getStatusConfig() {
        return STATUS_CONFIG;
    }
}
