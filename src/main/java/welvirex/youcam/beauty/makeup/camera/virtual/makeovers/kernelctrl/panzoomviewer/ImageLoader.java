package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer;

/** The buffers an image viewer shows, and how a reload of one is asked for. */
public final class ImageLoader {

    private ImageLoader() {
    }

    /** The buffer of the current view (the edited photo as the engine last rendered it). */
    public enum BufferName {
        curView
    }

    public static final class ReloadParams {
        /** Redraws the buffer even when it seems unchanged. */
        public boolean forceReload;
    }
}
