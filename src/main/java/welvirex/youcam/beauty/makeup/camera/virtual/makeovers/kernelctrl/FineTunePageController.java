package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

/** What happened on the fine-tune page; the editor's fine-tune events carry it. */
public final class FineTunePageController {
    private FineTunePageController() {
    }

    public enum Source {
        /** The fine-tune page was closed. */
        CLOSE
    }
}
