package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.libraryview;

/** What an item view shows, with how far its thumbnail has loaded. */
public abstract class ItemViewTag {

    private volatile ItemState state = ItemState.Init;

    public ItemState getState() {
        return state;
    }

    public void setState(ItemState state) {
        this.state = state;
    }

    public enum ItemState {
        Init, Loading, Loaded
    }
}
