package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

/** Where a change of the face being edited comes from; the editor's face change events carry it. */
public final class FaceChangeController {
    private FaceChangeController() {
    }

    public enum Source {
        /** The user picked another face with the switch face button. */
        SWITCH_FACE_BUTTON
    }
}
