package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pf.common.AppContext;

/** Reads file rows (id and path) of the device's media store. */
public final class PhotoFileDao {
    static final Uri FILES = MediaStore.Files.getContentUri("external");
    private static final String[] COLUMNS = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};

    /** Null when no file row has this id. */
    public PhotoFile getPhotoFile(long fileId) {
        Cursor cursor = query(MediaStore.Files.FileColumns._ID + "=?", String.valueOf(fileId));
        try {
            return CursorHelper.moveToFirst(cursor) ? new PhotoFile(cursor.getLong(0), cursor.getString(1)) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The id of the file row of this path, -1 when there is none. */
    public long getId(String path) {
        Cursor cursor = query(MediaStore.Files.FileColumns.DATA + "=?", path);
        try {
            return CursorHelper.moveToFirst(cursor) ? cursor.getLong(0) : -1L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static Cursor query(String selection, String value) {
        return AppContext.getContext().getContentResolver().query(FILES, COLUMNS, selection, new String[]{value}, null);
    }
}
