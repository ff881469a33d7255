package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

/**
 * The brush of the hair dye fine-tune page: it adds hair to the dye mask or erases it, in one of
 * five sizes, while the page is open; the page's callback applies the changed mask.
 */
public final class HairDyeBrushHandler {
    /** Brush diameters in image pixels, smallest first. */
    public static final int[] BRUSH_SIZES = {10, 20, 30, 45, 60};

    private static final HairDyeBrushHandler INSTANCE = new HairDyeBrushHandler();

    public enum BrushMode {
        ADD_BRUSH_STATE, DEL_BRUSH_STATE
    }

    private BrushMode brushMode = BrushMode.DEL_BRUSH_STATE;
    private int brushSize = BRUSH_SIZES[2];
    private boolean initialized;
    private boolean started;
    private Runnable callback;
    private String maskPath = "";

    private HairDyeBrushHandler() {
    }

    public static HairDyeBrushHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize() {
        initialized = true;
    }

    /** The page is open: strokes go to the mask. */
    public synchronized void start() {
        if (!initialized) {
            initialize();
        }
        started = true;
    }

    /** The page closed: no more strokes, and the callback is dropped. */
    public synchronized void stop() {
        started = false;
        callback = null;
    }

    public synchronized void setBrushMode(BrushMode brushMode) {
        this.brushMode = brushMode;
    }

    /** Sizes outside the brush's range are taken as the nearest one; showPreview shows the brush's outline on the photo view. */
    public synchronized void setBrushSize(int size, boolean showPreview) {
        brushSize = Math.max(BRUSH_SIZES[0], Math.min(BRUSH_SIZES[BRUSH_SIZES.length - 1], size));
    }

    /** Run when the mask changed, to apply it. */
    public synchronized void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /** The file of the mask the brush edited, for exports of the sample image; empty when none was saved. */
    public synchronized String getMaskPath() {
        return maskPath;
    }
}
