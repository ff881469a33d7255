/*
 * Reads the device's external image store through one query helper sorted newest first, and builds
 * albums by grouping image rows by bucket id. The first row of each bucket gives the album's name,
 * cover and date, a second map counts the bucket's rows, and each record is rebuilt with its count
 * once the cursor is read. Lookups by album id reuse the same query with a bucket filter. The
 * singleton and the DAO and database objects are created once, as static fields.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.database.Cursor;
import android.provider.MediaStore;

import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.AlbumRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaRecordDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoDatabase;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFileDao;

/**
 * The albums of the device's media store (its image buckets, newest photo first) and the DAOs of
 * its images and files.
 */
public final class AlbumRepository {
    /**
     * An album counts as the sample when its bucket name equals this, ignoring case;
     * getAlbums(true) leaves it out.
     */
    public static final String SAMPLE_ALBUM_NAME = "Youcam Beauty  Sample";
    /** The row limit of a lookup by id. */
    public static final String QUERY_LIMIT = "1";

    private static final AlbumRepository INSTANCE = new AlbumRepository();
    private static final MediaRecordDao MEDIA_RECORD_DAO = new MediaRecordDao();
    private static final PhotoFileDao PHOTO_FILE_DAO = new PhotoFileDao();
    private static final PhotoDatabase PHOTO_DATABASE = new PhotoDatabase();
    /**
     * The order matters: rows are read by index (0 image id, 1 bucket id, 2 bucket name, 3 path, 4
     * date modified).
     */
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};

    private AlbumRepository() {
    }

    public static AlbumRepository getInstance() {
        return INSTANCE;
    }

    public static MediaRecordDao getMediaRecordDao() {
        return MEDIA_RECORD_DAO;
    }

    public static PhotoFileDao getPhotoFileDao() {
        return PHOTO_FILE_DAO;
    }

    public static PhotoDatabase getPhotoDatabase() {
        return PHOTO_DATABASE;
    }

    /** Every album, ordered by its newest photo; without the sample album when hideSample. */
    public List<AlbumRecord> getAlbums(boolean hideSample) {
        List<AlbumRecord> albums = new ArrayList<>();
        // A null selection queries every image, so every album with at least one image is listed.
        for (AlbumRecord album : queryAlbums(null, null).values()) {
            if (!hideSample || !album.isSample()) {
                albums.add(album);
            }
        }
        return albums;
    }

    /** Null when no album has this id. */
    public AlbumRecord getRecord(long albumId) {
        // The filter keeps one bucket's rows, so the map holds this id alone or nothing, and get
        // returns null for an album with no images.
        return queryAlbums(MediaStore.Images.Media.BUCKET_ID + "=?", String.valueOf(albumId)).get(albumId);
    }

    /** The album's id when the album exists, else null. */
    public Long findAlbumId(long albumId) {
        // This runs a full query of the album only to test that it exists; the given id is
        // returned unchanged.
        return getRecord(albumId) != null ? albumId : null;
    }

    /** The ids of the album's photos, newest first. */
    public long[] getMediaIds(long albumId) {
        Cursor cursor = query(MediaStore.Images.Media.BUCKET_ID + "=?", String.valueOf(albumId));
        // When the resolver returns no cursor, the length is 0, and the loop's first test stops it
        // before the cursor is used.
        long[] ids = new long[cursor != null ? cursor.getCount() : 0];
        try {
            for (int i = 0; i < ids.length && cursor.moveToNext(); i++) {
                ids[i] = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    private static Map<Long, AlbumRecord> queryAlbums(String selection, String value) {
        Map<Long, AlbumRecord> albums = new LinkedHashMap<>();
        Map<Long, Integer> counts = new LinkedHashMap<>();
        Cursor cursor = query(selection, value);
        try {
            while (cursor != null && cursor.moveToNext()) {
                long albumId = cursor.getLong(1);
                // A null count marks the bucket's first row. Rows come newest first, so for rows
                // dated 300, 200 and 100 the 300 row becomes the cover and the count ends at 3.
                Integer count = counts.get(albumId);
                counts.put(albumId, count == null ? 1 : count + 1);
                if (count == null) {
                    String name = cursor.getString(2);
                    // The count is 0 for now; the image id serves as both cover id and cover file
                    // id.
                    albums.put(albumId, new AlbumRecord(albumId, name, 0, cursor.getLong(0), cursor.getLong(0),
                            cursor.getString(3), cursor.getLong(4), SAMPLE_ALBUM_NAME.equalsIgnoreCase(name)));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The counts are final only after every row is read; setValue keeps the map's newest-first
        // order.
        for (Map.Entry<Long, AlbumRecord> entry : albums.entrySet()) {
            AlbumRecord a = entry.getValue();
            entry.setValue(new AlbumRecord(a.getId(), a.getName(), counts.get(entry.getKey()), a.getCoverId(),
                    a.getCoverFileId(), a.getCoverPath(), a.getLastModified(), a.isSample()));
        }
        return albums;
    }

    private static Cursor query(String selection, String value) {
        // The DATE_MODIFIED DESC sort is what gives both the album order and the choice of cover.
        return AppContext.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLUMNS,
                selection, value != null ? new String[]{value} : null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
    }
}
