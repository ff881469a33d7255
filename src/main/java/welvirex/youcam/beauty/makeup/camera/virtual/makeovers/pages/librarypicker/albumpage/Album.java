/*
 * Wraps an AlbumRecord as a MediaItem whose photo id is the album's cover, so LibraryEntry, which
 * loads item.getPhotoId() for a view's item, shows the cover for an album. The name, photo count
 * and sample flag are copied once and never change.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.albumpage;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.AlbumRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.MediaItem;

/** An album of the library's album page: its name, photo count and cover photo. */
public class Album extends MediaItem {
    public final long albumId;
    public final String albumName;
    private final int photoCount;
    private final boolean sample;

    public Album(AlbumRecord record) {
        // The record's cover id is stored as the photo id, and getCoverImageId reads it back from
        // there.
        super(record.getId(), record.getCoverId());
        this.albumId = record.getId();
        this.albumName = record.getName();
        this.photoCount = record.getPhotoCount();
        this.sample = record.isSample();
    }

    public String getDisplayName() {
        return albumName;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public long getCoverImageId() {
        return getPhotoId();
    }

    public boolean isSample() {
        return sample;
    }
}
