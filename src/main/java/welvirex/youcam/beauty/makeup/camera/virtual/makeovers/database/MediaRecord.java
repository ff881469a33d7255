package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;

/** One image of the device's media store: its id, album, size and EXIF rotation. */
public final class MediaRecord {
    private final long id;
    private final long albumId;
    private final int width;
    private final int height;
    private final int orientationDegrees;

    public MediaRecord(long id, long albumId, int width, int height, int orientationDegrees) {
        this.id = id;
        this.albumId = albumId;
        this.width = width;
        this.height = height;
        this.orientationDegrees = orientationDegrees;
    }

    public long getId() {
        return id;
    }

    /** The media store keeps an image under the same id as its file row. */
    public long getFileId() {
        return id;
    }

    public long getAlbumId() {
        return albumId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public UIImageOrientation getOrientation() {
        switch (orientationDegrees) {
            case 90:
                return UIImageOrientation.ImageRotate90;
            case 180:
                return UIImageOrientation.ImageRotate180;
            case 270:
                return UIImageOrientation.ImageRotate270;
            default:
                return UIImageOrientation.ImageRotate0;
        }
    }
}
