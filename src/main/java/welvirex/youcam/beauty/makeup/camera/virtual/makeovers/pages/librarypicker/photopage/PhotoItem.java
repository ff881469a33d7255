/*
 * Photo entry in the library picker, keyed by album id and photo id; EMPTY and PLACEHOLDER are
 * distinct sentinel instances, both carrying -1 for each id.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.MediaItem;

public class PhotoItem extends MediaItem {

    public static final PhotoItem EMPTY = new PhotoItem(-1L, -1L);

    public static final PhotoItem PLACEHOLDER = new PhotoItem(-1L, -1L);

    public PhotoItem(long albumId, long photoId) {
        super(albumId, photoId);
    }
}
