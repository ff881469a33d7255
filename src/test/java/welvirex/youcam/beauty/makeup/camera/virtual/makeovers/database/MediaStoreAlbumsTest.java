/*
 * Tests the album repository against a Robolectric content provider registered under the "media"
 * authority. The provider serves three fixed rows, filtered by one "column=?" selection and sorted
 * newest first whenever an order is passed. The test lists albums, then one album's photo ids,
 * then a photo's record and file path, and checks that unknown ids give null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;

/** The photo picker's path: albums of the media store, an album's photos, and each photo's file. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreAlbumsTest {

    /** A media store of three photos in two buckets, answering "column=?" selections. */
    public static final class MediaStore extends ContentProvider {
        // _id, bucket_id, bucket_display_name, _data, date_modified, width, height, orientation
        private static final Object[][] ROWS = {
                {1L, 10L, "Camera", "/sdcard/DCIM/a.jpg", 100L, 640, 480, 0},
                {2L, 20L, "Youcam Beauty  Sample", "/sdcard/Sample/b.jpg", 300L, 800, 600, 90},
                {3L, 10L, "Camera", "/sdcard/DCIM/c.jpg", 200L, 320, 240, 0}};
        /**
         * COLUMNS names each position of a ROWS entry; query resolves selection and projection
         * names through it, so both arrays must keep the same order.
         */
        private static final String[] COLUMNS = {"_id", "bucket_id", "bucket_display_name", "_data", "date_modified",
                "width", "height", "orientation"};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The column name is the selection with "=?" removed; a null selection or an unknown
            // name gives -1, which turns filtering off.
            int column = selection == null ? -1 : Arrays.asList(COLUMNS).indexOf(selection.replace("=?", ""));
            List<Object[]> rows = new ArrayList<>(Arrays.asList(ROWS));
            // Any non-null order string sorts by date_modified (index 4), newest first, whatever
            // it says: rows 2 (300), 3 (200), 1 (100).
            if (order != null)
                rows.sort((a, b) -> Long.compare((Long) b[4], (Long) a[4]));
            for (Object[] row : rows) {
                // The match compares strings, so bucket id 10L matches the argument "10"; only
                // args[0] is read.
                if (column >= 0 && !String.valueOf(row[column]).equals(args[0]))
                    continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = row[Arrays.asList(COLUMNS).indexOf(projection[i])];
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void listsAlbumsPhotosAndFiles() {
        // The provider is registered before the repository is used, so that the repository's
        // queries reach these rows.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        AlbumRepository albums = AlbumRepository.getInstance();

        List<AlbumRecord> all = albums.getAlbums(false);
        assertEquals(2, all.size());
        // The Sample bucket's only photo has date 300, which is newer than Camera's newest photo
        // (200), so it comes first in newest-first order.
        assertEquals("Youcam Beauty  Sample", all.get(0).getName());
        assertEquals(1, albums.getAlbums(true).size());
        AlbumRecord camera = albums.getRecord(10L);
        assertEquals(2, camera.getPhotoCount());
        assertNull(albums.findAlbumId(99L));

        long[] ids = albums.getMediaIds(10L);
        // Bucket 10 holds ids 1 (date 100) and 3 (date 200); newest first, that gives {3, 1}.
        assertArrayEquals(new long[]{3L, 1L}, ids);
        MediaRecord record = CursorHelper.getRecord(ids[0]);
        assertEquals(320, record.getWidth());
        assertEquals("/sdcard/DCIM/c.jpg", AlbumRepository.getPhotoFileDao().getPhotoFile(record.getFileId()).getPath());
        assertEquals(2L, AlbumRepository.getPhotoFileDao().getId("/sdcard/Sample/b.jpg"));
        // No row has id 7, so the lookup returns null.
        assertNull(CursorHelper.getRecord(7L));
    }
}
