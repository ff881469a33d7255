package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

/**
 * The video camera's save flags, kept for the app while a video camera is open: whether a video
 * goes to the device's library and whether it is saved without asking.
 */
public final class VideoSaveFlags {
    private static boolean saveToLibrary;
    private static boolean autoSave;

    private VideoSaveFlags() {
    }

    public static synchronized void setFlags(boolean saveToLibrary, boolean autoSave) {
        VideoSaveFlags.saveToLibrary = saveToLibrary;
        VideoSaveFlags.autoSave = autoSave;
    }

    public static synchronized void reset() {
        setFlags(false, false);
    }
}
