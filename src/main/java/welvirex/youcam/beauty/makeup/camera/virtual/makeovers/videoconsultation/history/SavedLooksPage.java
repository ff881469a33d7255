package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.history;

/** The page of the looks saved during consultations. */
public final class SavedLooksPage {
    private SavedLooksPage() {
    }

    /** Told how many saved looks are listed, after each change. */
    public interface ItemSizeListener {
        void onItemSizeChanged(int size);
    }
}
