package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging;

/**
 * The look a looks page is to select and apply once its pages are ready: a look and the makeup
 * collection it belongs to; pending while the look is not in the pages yet.
 */
public final class LookSelection {
    final String lookGuid;
    final String collectionGuid;
    final boolean pending;

    public LookSelection(String lookGuid, String collectionGuid, boolean pending) {
        this.lookGuid = lookGuid;
        this.collectionGuid = collectionGuid;
        this.pending = pending;
    }
}
