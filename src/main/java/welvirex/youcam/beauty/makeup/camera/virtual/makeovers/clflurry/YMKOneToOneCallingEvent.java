package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

/**
 * The one-to-one call screens: the page a call was started from, kept for the call's events.
 */
public final class YMKOneToOneCallingEvent {
    /** The name of the page the current call was started from. */
    public static volatile String previousPage = "";

    public enum PreviousPage {
        ONE_TO_ONE("one_to_one"),
        BA_NO_ONLINE("ba_no_online"),
        HISTORY("history");

        public final String name;

        PreviousPage(String name) {
            this.name = name;
        }
    }

    private YMKOneToOneCallingEvent() {
    }
}
