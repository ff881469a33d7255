package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database;

/** A file row of the media store: the file's id and path. */
public final class PhotoFile {
    private final long id;
    private final String path;

    public PhotoFile(long id, String path) {
        this.id = id;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
