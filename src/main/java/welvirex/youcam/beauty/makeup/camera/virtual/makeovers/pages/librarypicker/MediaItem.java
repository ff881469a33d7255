package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.libraryview.ItemViewTag;

/** A photo of the library: the album it was opened from and its id in the media store. */
public class MediaItem extends ItemViewTag {

    private final long albumId;
    private final long photoId;

    public MediaItem(long albumId, long photoId) {
        this.albumId = albumId;
        this.photoId = photoId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getPhotoId() {
        return photoId;
    }
}
