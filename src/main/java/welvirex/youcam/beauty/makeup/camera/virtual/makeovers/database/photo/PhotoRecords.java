package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.photo;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;

/** Whether an image id names a photo of the media store (engine session ids are below zero). */
public final class PhotoRecords {
    private PhotoRecords() {
    }

    public static boolean contains(long imageId) {
        return imageId >= 0 && AlbumRepository.getMediaRecordDao().getRecord(imageId) != null;
    }
}
