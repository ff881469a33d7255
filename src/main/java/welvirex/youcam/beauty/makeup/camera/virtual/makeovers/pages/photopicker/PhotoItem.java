/*
 * Pairs a media record with its photo file record for the photo picker, passing the record's id
 * and the file's path up to BasePhotoItem; neither argument may be null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.photopicker;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFile;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage.BasePhotoItem;

final class PhotoItem extends BasePhotoItem {
    final MediaRecord photo;
    final PhotoFile info;

    PhotoItem(MediaRecord photo, PhotoFile info) {
        super(photo.getId(), info.getPath());
        this.photo = photo;
        this.info = info;
    }
}
