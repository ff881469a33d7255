package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage;

/** A photo known by its media-store id and the path of its file. */
public class BasePhotoItem extends PhotoItem {

    private final String path;

    public BasePhotoItem(long photoId, String path) {
        super(-1L, photoId);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
