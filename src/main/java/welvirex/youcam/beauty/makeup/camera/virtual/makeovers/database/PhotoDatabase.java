package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;

/** A photo of the media store by its image id: its record, file and path. */
public final class PhotoDatabase {

    public MediaRecord getMediaRecord(long imageId) {
        return AlbumRepository.getMediaRecordDao().getRecord(imageId);
    }

    public PhotoFile getPhotoFile(long imageId) {
        return AlbumRepository.getPhotoFileDao().getPhotoFile(AlbumRepository.getMediaRecordDao().getFileId(imageId));
    }

    public String getPhotoPath(long imageId) {
        return AlbumRepository.getMediaRecordDao().getFilePath(imageId);
    }
}
