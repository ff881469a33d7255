package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pf.common.AppContext;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;

/** Reads images of the device's media store. */
public final class MediaRecordDao {
    static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION};

    /** Null when the media store holds no image of this id. */
    public MediaRecord getRecord(long mediaId) {
        Cursor cursor = AppContext.getContext().getContentResolver().query(IMAGES, COLUMNS,
                MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(mediaId)}, null);
        try {
            if (!CursorHelper.moveToFirst(cursor)) {
                return null;
            }
            return new MediaRecord(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** -1 when the image is not found. */
    public long getFileId(long mediaId) {
        MediaRecord record = getRecord(mediaId);
        return record != null ? record.getFileId() : -1L;
    }

    /** Null when the image or its file is not found. */
    public String getFilePath(long mediaId) {
        PhotoFile file = AlbumRepository.getPhotoFileDao().getPhotoFile(getFileId(mediaId));
        return file != null ? file.getPath() : null;
    }
}
