package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

/**
 * The actions of the one-to-one call screen that the call reports.
 */
public final class YMKOneToOneDuringTheCallEvent {
    public enum Operation {
        SWITCH_CAM("switch_cam");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKOneToOneDuringTheCallEvent() {
    }
}
